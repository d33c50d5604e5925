/*
 * Holds one schedule entry as six mutable fields and makes it Parcelable. The Parcel constructor
 * and writeToParcel must agree on one order: id as an int, then title, content, starttime,
 * author_name and alarm as strings. starttime and alarm stay unparsed text here.
 */
package com.gartavio.naoban.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 日程。alarm 为 "none" 或提前的分钟数。
 */
public class ScheduleInfoBean implements Parcelable {

    private int id;
    private String title;
    private String content;
    private String starttime;
    private String author_name;
    private String alarm;

    public ScheduleInfoBean() {
    }

    /**
     * Reads the values back in writeToParcel's order; a null string written there comes back as
     * null.
     */
    protected ScheduleInfoBean(Parcel in) {
        id = in.readInt();
        title = in.readString();
        content = in.readString();
        starttime = in.readString();
        author_name = in.readString();
        alarm = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public void setAuthor_name(String author_name) {
        this.author_name = author_name;
    }

    public String getAlarm() {
        return alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id first with writeInt; moving it after any string would make the constructor's
     * readInt consume string data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(starttime);
        dest.writeString(author_name);
        dest.writeString(alarm);
    }

    /**
     * The platform uses this required public static field to create the bean, and arrays of it,
     * from a Parcel.
     */
    public static final Creator<ScheduleInfoBean> CREATOR = new Creator<ScheduleInfoBean>() {
        @Override
        public ScheduleInfoBean createFromParcel(Parcel in) {
            return new ScheduleInfoBean(in);
        }

        @Override
        public ScheduleInfoBean[] newArray(int size) {
            return new ScheduleInfoBean[size];
        }
    };
}
