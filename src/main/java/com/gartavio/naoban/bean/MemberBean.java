/*
 * Parcelable member record with an int id, an int level and four text fields. AddGroupTaskActivity
 * receives lists of these from the member picker and copies id, username and realname into
 * ContactBean objects. The parcel constructor reads ints and strings in exactly the order
 * writeToParcel writes them.
 */
package com.gartavio.naoban.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 组织或群的成员。level：1 创建者，2 管理者，其他为普通成员。
 */
public class MemberBean implements Parcelable {

    private int id;
    /**
     * 0 when never set, which counts among ordinary members.
     */
    private int level;
    private String username;
    private String realname;
    private String portrait;
    private String appointment;

    public MemberBean() {
    }

    /**
     * The two ints come first, then the four strings. A parcel has no field names, so any other
     * order would shift every field.
     */
    protected MemberBean(Parcel in) {
        id = in.readInt();
        level = in.readInt();
        username = in.readString();
        realname = in.readString();
        portrait = in.readString();
        appointment = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getAppointment() {
        return appointment;
    }

    public void setAppointment(String appointment) {
        this.appointment = appointment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(level);
        dest.writeString(username);
        dest.writeString(realname);
        dest.writeString(portrait);
        dest.writeString(appointment);
    }

    /**
     * Needed by name so getParcelableArrayListExtra can rebuild members from an intent.
     */
    public static final Creator<MemberBean> CREATOR = new Creator<MemberBean>() {
        @Override
        public MemberBean createFromParcel(Parcel in) {
            return new MemberBean(in);
        }

        @Override
        public MemberBean[] newArray(int size) {
            return new MemberBean[size];
        }
    };
}
