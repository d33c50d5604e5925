package com.gartavio.naoban.im.bean;

import android.text.TextUtils;

/**
 * 消息的公共部分：类型和内容。
 * type 为 "im:msg"、"im_group:img" 等聊天类型，或 "invite"、"assignedtask" 等通知类型；
 * content 为文字、"hash/name"（图片、语音、文件），或通知的内容（任务类通知为任务 id）。
 */
public class BaseMessage {

    private String type;
    private String content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * MsgService compares a notice with the previous one through this overload (it casts to
     * BaseMessage), so two notices are the same when type and content are.
     */
    public boolean equals(BaseMessage other) {
        return other != null && TextUtils.equals(type, other.type) && TextUtils.equals(content, other.content);
    }
}
