/*
 * Parcelable contact with five text fields, so contacts can travel between screens in intent
 * extras; AddGroupTaskActivity builds them from picked members. The parcel constructor reads
 * fields in exactly the order writeToParcel writes them, and CREATOR rebuilds instances through
 * that constructor.
 */
package com.gartavio.naoban.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 联系人。content 是所在的联系人分组名，空为未分组。
 */
public class ContactBean implements Parcelable {

    private String uid;
    private String username;
    private String realname;
    private String portrait;
    private String content;

    public ContactBean() {
    }

    /**
     * Must read the same fields in the same order as writeToParcel. A new field has to go at the
     * same position in both, or every later field would be read into the wrong slot.
     */
    protected ContactBean(Parcel in) {
        uid = in.readString();
        username = in.readString();
        realname = in.readString();
        portrait = in.readString();
        content = in.readString();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(username);
        dest.writeString(realname);
        dest.writeString(portrait);
        dest.writeString(content);
    }

    /**
     * Android looks up this public static field by name to unparcel the class, so it must keep the
     * name CREATOR.
     */
    public static final Creator<ContactBean> CREATOR = new Creator<ContactBean>() {
        @Override
        public ContactBean createFromParcel(Parcel in) {
            return new ContactBean(in);
        }

        @Override
        public ContactBean[] newArray(int size) {
            return new ContactBean[size];
        }
    };
}
