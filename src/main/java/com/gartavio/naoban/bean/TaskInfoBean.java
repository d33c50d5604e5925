/*
 * Holds one task's details as seventeen mutable fields, all strings except the int id, and makes
 * them Parcelable so a task can be passed in an Intent or Bundle. The Parcel constructor and
 * writeToParcel form one contract: the same seventeen values in the same order, with id first.
 * Times, status, progress and attachment remain raw text; splitting or parsing them is left to the
 * code that reads the bean.
 */
package com.gartavio.naoban.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 任务。status：normal/delay/stopped/finished/waite_acceptance；时间为 yyyy-MM-dd HH:mm:ss；
 * attachment 为 "hash/name,hash/name,"。
 */
public class TaskInfoBean implements Parcelable {

    private int id;
    private String title;
    private String content;
    private String status;
    private String starttime;
    private String endtime;
    private String finishtime;
    private String leader;//负责人 id
    private String leader_name;
    private String author;//发布者 id
    private String author_name;
    private String reader_name;
    /**
     * priority, ticket, progress and quota are stored as strings, so arithmetic or a numeric
     * comparison needs an explicit parse first; compared as text, "10".compareTo("9") is negative.
     */
    private String priority;
    private String ticket;
    private String progress;
    private String quota;
    private String attachment;

    /**
     * Declared explicitly because defining the Parcel constructor removes Java's implicit no-arg
     * one; it leaves every field at null or 0.
     */
    public TaskInfoBean() {
    }

    /**
     * Reads one int and then sixteen strings, matching writeToParcel line for line. Because the
     * sixteen are all strings, swapping two reads would not throw but would silently exchange
     * those fields, for example leader and leader_name.
     */
    protected TaskInfoBean(Parcel in) {
        id = in.readInt();
        title = in.readString();
        content = in.readString();
        status = in.readString();
        starttime = in.readString();
        endtime = in.readString();
        finishtime = in.readString();
        leader = in.readString();
        leader_name = in.readString();
        author = in.readString();
        author_name = in.readString();
        reader_name = in.readString();
        priority = in.readString();
        ticket = in.readString();
        progress = in.readString();
        quota = in.readString();
        attachment = in.readString();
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getFinishtime() {
        return finishtime;
    }

    public void setFinishtime(String finishtime) {
        this.finishtime = finishtime;
    }

    public String getLeader() {
        return leader;
    }

    public void setLeader(String leader) {
        this.leader = leader;
    }

    public String getLeader_name() {
        return leader_name;
    }

    public void setLeader_name(String leader_name) {
        this.leader_name = leader_name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public void setAuthor_name(String author_name) {
        this.author_name = author_name;
    }

    public String getReader_name() {
        return reader_name;
    }

    public void setReader_name(String reader_name) {
        this.reader_name = reader_name;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getQuota() {
        return quota;
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    /**
     * Returns 0 because nothing written here is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, then the sixteen strings from title to attachment. A new field must be added here
     * and in the Parcel constructor at the same position, or every value after it is read into its
     * neighbour.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(status);
        dest.writeString(starttime);
        dest.writeString(endtime);
        dest.writeString(finishtime);
        dest.writeString(leader);
        dest.writeString(leader_name);
        dest.writeString(author);
        dest.writeString(author_name);
        dest.writeString(reader_name);
        dest.writeString(priority);
        dest.writeString(ticket);
        dest.writeString(progress);
        dest.writeString(quota);
        dest.writeString(attachment);
    }

    /**
     * The platform looks this up under this exact name to rebuild a TaskInfoBean from a Parcel, or
     * to allocate an array through newArray.
     */
    public static final Creator<TaskInfoBean> CREATOR = new Creator<TaskInfoBean>() {
        @Override
        public TaskInfoBean createFromParcel(Parcel in) {
            return new TaskInfoBean(in);
        }

        @Override
        public TaskInfoBean[] newArray(int size) {
            return new TaskInfoBean[size];
        }
    };
}
