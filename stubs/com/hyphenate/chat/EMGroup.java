package com.hyphenate.chat;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IM SDK (not served), written from this app's calls: a chat group as the server
 * last described it (its id is the app server's group id; people are named by username).
 */
public class EMGroup {

    private final String groupId;
    private final String groupName;
    private final String owner;
    private final List<String> admins;
    private final List<String> members;

    EMGroup(JSONObject o) {
        groupId = o.getString("groupId");
        groupName = o.getString("groupName");
        owner = o.getString("owner");
        admins = o.getJSONArray("admins").toJavaList(String.class);
        members = o.getJSONArray("members").toJavaList(String.class);
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getAdminList() {
        return new ArrayList<>(admins);
    }

    /** Owner, administrator or member. */
    boolean has(String username) {
        return members.contains(username);
    }
}
