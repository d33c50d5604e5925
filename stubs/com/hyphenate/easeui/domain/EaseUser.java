package com.hyphenate.easeui.domain;

/**
 * Stand-in for the IM UI kit (not served), written from this app's calls: a user as the chat
 * screens show him: IM name (username), nick and avatar URL (com/common/im/UserProfileManager).
 */
public class EaseUser {

    private final String username;
    private String nick;
    private String avatar;

    public EaseUser(String username) {
        this.username = username;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
