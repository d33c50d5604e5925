/*
 * Pairs a group name with its contacts. setContacts stores the list reference it is given, so
 * later changes through either reference are shared.
 */
package com.gartavio.naoban.bean;

import java.util.List;

/**
 * 联系人分组（本地组装，不来自服务器）。
 */
public class ContactGroupBean {

    private String groupName;
    private List<ContactBean> contacts;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<ContactBean> getContacts() {
        return contacts;
    }

    public void setContacts(List<ContactBean> contacts) {
        this.contacts = contacts;
    }
}
