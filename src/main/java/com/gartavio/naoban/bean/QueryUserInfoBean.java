/*
 * Holds a looked-up user's id and username as two mutable strings with plain accessors; both stay
 * null until set.
 */
package com.gartavio.naoban.bean;

/**
 * 按手机号查到的用户。
 */
public class QueryUserInfoBean {

    private String id;
    private String username;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
