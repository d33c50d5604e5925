/*
 * Pairs a user id with a secret string as two mutable fields; neither is validated or masked, and
 * both start null.
 */
package com.gartavio.naoban.bean;

/**
 * 验证码校验、换手机号的结果：用户 id 与密钥。
 */
public class SecreteBean {

    private String id;
    private String password;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
