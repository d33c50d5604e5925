/*
 * Holds one organization's numeric id and name; id stays 0 and name stays null until set.
 */
package com.gartavio.naoban.bean;

/**
 * 组织（一级组织列表、下级组织）。
 */
public class RootOrganizationBean {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
