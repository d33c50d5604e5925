/*
 * Holds one organization's details as mutable fields and makes them Parcelable, so the bean can
 * travel in an Intent or Bundle. writeToParcel and the Parcel constructor must handle the same
 * eight values in the same order. The manager and member lists are written as typed lists of
 * EmployeeBean and rebuilt with EmployeeBean's CREATOR.
 */
package com.gartavio.naoban.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 组织信息。subsection 是下级组织（RootOrganizationBean）数组的 JSON 文本。
 */
public class OrganizationInfoBean implements Parcelable {

    private int id;
    private String name;
    private String owner;
    private String owner_name;
    private String owner_portrait;
    private List<EmployeeBean> manager;
    private List<EmployeeBean> members;
    private String subsection;

    public OrganizationInfoBean() {
    }

    /**
     * Rebuilds the bean by reading exactly what writeToParcel wrote, in the same sequence: id as
     * an int, four strings, two EmployeeBean lists, then subsection. Reordering either side
     * without the other shifts every later value into the wrong field.
     */
    protected OrganizationInfoBean(Parcel in) {
        id = in.readInt();
        name = in.readString();
        owner = in.readString();
        owner_name = in.readString();
        owner_portrait = in.readString();
        // A null list written by writeTypedList comes back here as null, not as an empty list, so
        // callers of getManager and getMembers still need a null check.
        manager = in.createTypedArrayList(EmployeeBean.CREATOR);
        members = in.createTypedArrayList(EmployeeBean.CREATOR);
        subsection = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwner_name() {
        return owner_name;
    }

    public void setOwner_name(String owner_name) {
        this.owner_name = owner_name;
    }

    public String getOwner_portrait() {
        return owner_portrait;
    }

    public void setOwner_portrait(String owner_portrait) {
        this.owner_portrait = owner_portrait;
    }

    public List<EmployeeBean> getManager() {
        return manager;
    }

    public void setManager(List<EmployeeBean> manager) {
        this.manager = manager;
    }

    public List<EmployeeBean> getMembers() {
        return members;
    }

    public void setMembers(List<EmployeeBean> members) {
        this.members = members;
    }

    public String getSubsection() {
        return subsection;
    }

    public void setSubsection(String subsection) {
        this.subsection = subsection;
    }

    /**
     * Returns zero because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(owner);
        dest.writeString(owner_name);
        dest.writeString(owner_portrait);
        dest.writeTypedList(manager);
        dest.writeTypedList(members);
        dest.writeString(subsection);
    }

    /**
     * Android's Parcelable contract finds this public static CREATOR by name to rebuild beans, and
     * arrays of them.
     */
    public static final Creator<OrganizationInfoBean> CREATOR = new Creator<OrganizationInfoBean>() {
        @Override
        public OrganizationInfoBean createFromParcel(Parcel in) {
            return new OrganizationInfoBean(in);
        }

        @Override
        public OrganizationInfoBean[] newArray(int size) {
            return new OrganizationInfoBean[size];
        }
    };
}
