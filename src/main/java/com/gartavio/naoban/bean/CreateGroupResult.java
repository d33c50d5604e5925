/*
 * Holds the group id returned after creating a group, as text.
 */
package com.gartavio.naoban.bean;

/**
 * 建群的结果。
 */
public class CreateGroupResult {

    private String groupId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
