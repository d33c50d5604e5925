/*
 * Carries one notice as six mutable string fields, each with a plain getter and setter. Nothing is
 * validated, converted or defaulted, so every field stays null until set, and any meaning given to
 * type, content or from is applied by the code that reads the bean.
 */
package com.gartavio.naoban.bean;

/**
 * 通知。type 见 NoticeInfoActivity.NoticeType；from 是发送者 id；任务类通知的 content 是任务 id。
 */
public class NoticeMessageBean {

    private String id;
    private String type;
    private String content;
    private String from;
    private String realName;
    private String userName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
