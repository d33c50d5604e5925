/*
 * Extends BaseMessage's type and content with sender, receiver and time strings, and makes the
 * whole message Parcelable so it can ride in an Intent extra. The Parcel constructor and
 * writeToParcel share one order of eleven strings, starting with the two inherited ones. The typed
 * equals overload compares all eleven fields to spot a repeated message.
 */
package com.gartavio.naoban.im.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * 聊天消息和通知，MQTT 上和本地记录里都是它的 JSON（JSON.toJSONString），
 * so every getter here is a field of that JSON. "stability" is Parcelable's own getter on newer
 * platforms, not part of the message.
 */
@JSONType(ignores = {"stability"})
public class MessageBean extends BaseMessage implements Parcelable {

    private String senderId;
    private String senderUserName;
    private String senderRealName;
    private String senderPortrait;
    private String receiverId;//好友 id 或群 id
    private String receiverUserName;
    private String receiverName;
    private String receiverPortrait;
    private String time;//yyyy-MM-dd HH:mm:ss

    // Kept because declaring the Parcel constructor removes Java's implicit no-arg constructor; a
    // bean built here has every field null.
    public MessageBean() {
    }

    // Restores type and content through the inherited setters, because those fields are private to
    // BaseMessage, and then the nine fields declared here, in writeToParcel's order.
    protected MessageBean(Parcel in) {
        setType(in.readString());
        setContent(in.readString());
        senderId = in.readString();
        senderUserName = in.readString();
        senderRealName = in.readString();
        senderPortrait = in.readString();
        receiverId = in.readString();
        receiverUserName = in.readString();
        receiverName = in.readString();
        receiverPortrait = in.readString();
        time = in.readString();
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderUserName() {
        return senderUserName;
    }

    public void setSenderUserName(String senderUserName) {
        this.senderUserName = senderUserName;
    }

    public String getSenderRealName() {
        return senderRealName;
    }

    public void setSenderRealName(String senderRealName) {
        this.senderRealName = senderRealName;
    }

    public String getSenderPortrait() {
        return senderPortrait;
    }

    public void setSenderPortrait(String senderPortrait) {
        this.senderPortrait = senderPortrait;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverUserName() {
        return receiverUserName;
    }

    public void setReceiverUserName(String receiverUserName) {
        this.receiverUserName = receiverUserName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverPortrait() {
        return receiverPortrait;
    }

    public void setReceiverPortrait(String receiverPortrait) {
        this.receiverPortrait = receiverPortrait;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * MsgService compares a chat message with the previous one through this overload: the same
     * message delivered twice matches in every field.
     */
    public boolean equals(MessageBean other) {
        // The cast makes Java pick BaseMessage's overload; without it, this call would resolve to
        // this very method and recurse forever. That call returns false for a null other, and &&
        // then stops before other.senderId is read. TextUtils.equals treats two nulls as equal, so
        // two messages that both lack a portrait still match. As an overload, not an override of
        // equals(Object), this is chosen only when the argument's static type is MessageBean.
        return equals((BaseMessage) other)
                && TextUtils.equals(senderId, other.senderId)
                && TextUtils.equals(senderUserName, other.senderUserName)
                && TextUtils.equals(senderRealName, other.senderRealName)
                && TextUtils.equals(senderPortrait, other.senderPortrait)
                && TextUtils.equals(receiverId, other.receiverId)
                && TextUtils.equals(receiverUserName, other.receiverUserName)
                && TextUtils.equals(receiverName, other.receiverName)
                && TextUtils.equals(receiverPortrait, other.receiverPortrait)
                && TextUtils.equals(time, other.time);
    }

    // Returns 0 because only strings are written.
    @Override
    public int describeContents() {
        return 0;
    }

    // Writes the two inherited values through their getters first, then the nine own fields; any
    // new field needs a read at the same position in the Parcel constructor.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getType());
        dest.writeString(getContent());
        dest.writeString(senderId);
        dest.writeString(senderUserName);
        dest.writeString(senderRealName);
        dest.writeString(senderPortrait);
        dest.writeString(receiverId);
        dest.writeString(receiverUserName);
        dest.writeString(receiverName);
        dest.writeString(receiverPortrait);
        dest.writeString(time);
    }

    // The platform looks up this public static field by name to rebuild messages, for instance one
    // read with getParcelableExtra.
    public static final Creator<MessageBean> CREATOR = new Creator<MessageBean>() {
        @Override
        public MessageBean createFromParcel(Parcel in) {
            return new MessageBean(in);
        }

        @Override
        public MessageBean[] newArray(int size) {
            return new MessageBean[size];
        }
    };
}
