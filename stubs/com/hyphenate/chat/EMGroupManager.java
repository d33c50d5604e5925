package com.hyphenate.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IM SDK (not served), written from this app's calls: the signed-in user's chat
 * groups over the app server's im/* group paths (one store with the app's own group endpoints).
 * The joined groups are cached; the cache is loaded on first use or by loadAllGroups(), follows
 * this client's own changes, and is reloaded when the poll (see EMChatManager) reports other joined
 * groups. The blocking calls run on the caller's thread; see EMClient for the API.
 */
public class EMGroupManager {

    /** The options of a new group; the server stores them (nothing here enforces maxUsers). */
    public static class EMGroupOptions {
        public int maxUsers = 200;
        public EMGroupStyle style;
    }

    public enum EMGroupStyle {
        EMGroupStylePublicOpenJoin
    }

    private final EMClient client;
    private final Map<String, EMGroup> groups = new LinkedHashMap<>();
    private boolean loaded;

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    synchronized void reset() {
        groups.clear();
        loaded = false;
    }

    /** Loads the joined groups from the server into the cache (failures are only logged). */
    public void loadAllGroups() {
        EMClient.Account a = client.account();
        if (a == null) {
            return;
        }
        try {
            JSONArray data = EMClient.get(a, "im/joined_groups").getJSONArray("data");
            synchronized (this) {
                if (client.account() != a) {
                    return;
                }
                groups.clear();
                for (int i = 0; i < data.size(); i++) {
                    EMGroup g = new EMGroup(data.getJSONObject(i));
                    groups.put(g.getGroupId(), g);
                }
                loaded = true;
            }
        } catch (HyphenateException e) {
            EMClient.log("loadAllGroups: " + e.getMessage());
        }
    }

    /** The cached joined groups (loaded first if they never were). */
    public List<EMGroup> getAllGroups() {
        boolean need;
        synchronized (this) {
            need = !loaded;
        }
        if (need) {
            loadAllGroups();
        }
        synchronized (this) {
            return new ArrayList<>(groups.values());
        }
    }

    public EMGroup getGroupFromServer(String groupId, boolean fetchMembers) throws HyphenateException {
        EMClient.Account a = client.requireAccount();
        return keep(a, EMClient.get(a, "im/group", "group", groupId));
    }

    /**
     * Creates a group owned by the signed-in user with {@code allMembers} (usernames); the callback
     * runs on the worker thread. {@code reason} is not used: the server leaves each member a notice
     * of its own.
     */
    public void asyncCreateGroup(final String groupName, final String desc, final String[] allMembers,
                                 String reason, final EMGroupOptions option, final EMValueCallBack<EMGroup> callback) {
        final EMClient.Account a = client.account();
        client.execute(new Runnable() {
            @Override
            public void run() {
                if (a == null) {
                    callback.onError(EMClient.NOT_SIGNED_IN, "未登录");
                    return;
                }
                EMGroup g;
                try {
                    g = keep(a, EMClient.get(a, "im/create_group", "name", groupName, "desc", desc,
                            "members", join(allMembers), "style", option == null || option.style == null ? null : option.style.name(),
                            "max_users", option == null ? null : option.maxUsers));
                } catch (HyphenateException e) {
                    callback.onError(e.getErrorCode(), e.getMessage());
                    return;
                }
                callback.onSuccess(g);
            }
        });
    }

    /** The owner makes {@code admin} an administrator; a user not yet in the group joins as a member. */
    public EMGroup addGroupAdmin(String groupId, String admin) throws HyphenateException {
        EMClient.Account a = client.requireAccount();
        return keep(a, EMClient.get(a, "im/add_admin", "group", groupId, "admin", admin));
    }

    public void addUsersToGroup(String groupId, String[] newmembers) throws HyphenateException {
        EMClient.Account a = client.requireAccount();
        keep(a, EMClient.get(a, "im/add_members", "group", groupId, "members", join(newmembers)));
    }

    public void removeUserFromGroup(String groupId, String username) throws HyphenateException {
        EMClient.Account a = client.requireAccount();
        keep(a, EMClient.get(a, "im/remove_member", "group", groupId, "member", username));
    }

    public void destroyGroup(String groupId) throws HyphenateException {
        EMClient.Account a = client.requireAccount();
        EMClient.get(a, "im/destroy_group", "group", groupId);
        synchronized (this) {
            groups.remove(groupId);
        }
        client.chatManager().dropGroup(groupId);
    }

    // ---------------------------------------------------------------- for the client

    /** The group in the reply; kept in the cache while the signed-in user is in it. */
    private EMGroup keep(EMClient.Account a, JSONObject reply) {
        EMGroup g = new EMGroup(reply.getJSONObject("data"));
        synchronized (this) {
            if (client.account() == a) {
                if (g.has(a.user)) {
                    groups.put(g.getGroupId(), g);
                } else {
                    groups.remove(g.getGroupId());
                }
            }
        }
        return g;
    }

    /** The cached group ids as a JSON array for the poll, or null while the cache is not loaded. */
    synchronized String knownIds() {
        if (!loaded) {
            return null;
        }
        List<Integer> ids = new ArrayList<>();
        for (String id : groups.keySet()) {
            ids.add(Integer.valueOf(id));
        }
        return JSON.toJSONString(ids);
    }

    /** After a poll: reloads the cache when the server's joined groups differ; true then. */
    boolean sync(EMClient.Account a, JSONArray joined) {
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < joined.size(); i++) {
            ids.add(joined.getString(i));
        }
        synchronized (this) {
            if (!loaded || client.account() != a || ids.equals(new HashSet<>(groups.keySet()))) {
                return false;
            }
        }
        loadAllGroups();
        return true;
    }

    private static String join(String[] names) {
        StringBuilder sb = new StringBuilder();
        if (names != null) {
            for (String name : names) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(name);
            }
        }
        return sb.toString();
    }
}
