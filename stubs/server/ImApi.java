package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in app server (see AppServer): the IM stand-in's side (com.hyphenate.chat):
 * the IM account check, groups by username over the same store as GroupApi, text messages one to
 * one and in groups, conversations with read marks, and a long poll for new messages. Users are
 * named by username (the phone; "kefu" for the customer service, id 2, which never signs in but
 * receives). A group conversation is the group's id; a one-to-one conversation is the other
 * user's username.
 */
class ImApi implements Route {

    private static final int MAX_WAIT = 30000;

    ImApi(AppServer server) {
        server.im(this, "login", "create_group", "add_admin", "joined_groups", "group", "add_members",
                "remove_member", "destroy_group", "send", "conversations", "poll", "mark_read");
    }

    @Override
    public Object handle(Call call) throws ApiException {
        State state = call.state();
        User me = call.user();
        switch (call.name()) {
            case "login": {
                JSONObject o = new JSONObject(true);
                o.put("username", me.username);
                call.info("登录成功");
                return o;
            }
            case "create_group": {
                String name = call.required("name", "群名称不能为空").trim();
                List<Integer> members = new ArrayList<>();
                for (String username : call.names("members")) {
                    members.add(state.existingName(username).id);
                }
                Group g = state.createGroup(me, name, Collections.<Integer>emptyList(), members);
                g.description = call.param("desc") == null ? "" : call.param("desc");
                        call.info("创建成功");
                return group(state, g);
            }
            case "add_admin": {
                Group g = group(call);
                state.addGroupAdmin(g, me, state.existingName(call.required("admin", "缺少管理员")).id);
                return group(state, g);
            }
            case "joined_groups": {
                JSONArray data = new JSONArray();
                for (Group g : state.groupsOf(me.id)) {
                    data.add(group(state, g));
                }
                return data;
            }
            case "group":
                return group(state, group(call));
            case "add_members": {
                Group g = group(call);
                List<Integer> uids = new ArrayList<>();
                for (String username : call.names("members")) {
                    uids.add(state.existingName(username).id);
                }
                state.addToGroup(g, me, uids);
                return group(state, g);
            }
            case "remove_member": {
                Group g = group(call);
                state.removeFromGroup(g, me, state.existingName(call.required("member", "缺少成员")).id);
                return group(state, g);
            }
            case "destroy_group":
                state.destroyGroup(group(call), me);
                return "";
            case "send":
                return send(call, state, me);
            case "conversations":
                return conversations(state, me);
            case "poll":
                return poll(call, me);
            case "mark_read":
                return markRead(call, state, me);
            default:
                throw new ApiException("没有这个接口：" + call.path());
        }
    }

    private static Group group(Call call) throws ApiException {
        String id = call.required("group", "缺少群编号");
        try {
            return call.state().existingGroup(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            throw new ApiException("群组不存在：" + id);
        }
    }

    /** IM group: names are usernames; members holds the owner, the administrators and the members. */
    private static JSONObject group(State state, Group g) {
        JSONObject o = new JSONObject(true);
        o.put("groupId", String.valueOf(g.id));
        o.put("groupName", g.name);
        o.put("description", g.description);
        o.put("owner", state.user(g.owner).username);
        JSONArray admins = new JSONArray();
        for (Integer uid : g.admins) {
            admins.add(state.user(uid).username);
        }
        o.put("admins", admins);
        JSONArray members = new JSONArray();
        members.add(state.user(g.owner).username);
        for (Integer uid : g.members) {
            members.add(state.user(uid).username);
        }
        o.put("members", members);
        return o;
    }

    private static JSONObject message(State state, Message m) {
        JSONObject o = new JSONObject(true);
        o.put("msgId", String.valueOf(m.id));
        o.put("from", state.user(m.from).username);
        o.put("to", m.group ? String.valueOf(m.to) : state.user(m.to).username);
        o.put("chatType", m.group ? "group" : "single");
        o.put("text", m.text);
        o.put("time", m.time);
        return o;
    }

    /** The conversation a message belongs to for user {@code me} ("g5", "u7"), or null when he may not see it. */
    private static String key(State state, Message m, int me) {
        if (m.group) {
            Group g = state.groups.get(m.to);
            return g != null && g.has(me) ? "g" + m.to : null;
        }
        if (m.from == me) {
            return "u" + m.to;
        }
        return m.to == me ? "u" + m.from : null;
    }

    private static int readMark(State state, int me, String key) {
        Integer mark = state.readMarks.get(me + "/" + key);
        return mark == null ? 0 : mark;
    }

    private Object send(Call call, State state, User me) throws ApiException {
        String to = call.required("to", "缺少接收方");
        String text = call.required("text", "消息内容不能为空");
        Message m;
        if ("group".equals(call.param("chat_type"))) {
            Group g;
            try {
                g = state.existingGroup(Integer.parseInt(to));
            } catch (NumberFormatException e) {
                throw new ApiException("群组不存在：" + to);
            }
            if (!g.has(me.id)) {
                throw new ApiException("你不在这个群里");
            }
            m = state.addMessage(me.id, g.id, true, text);
        } else {
            m = state.addMessage(me.id, state.existingName(to).id, false, text);
        }
        call.info("发送成功");
        return message(state, m);
    }

    private Object conversations(State state, User me) {
        Map<String, List<Message>> byKey = new LinkedHashMap<>();
        for (Message m : state.messages) {
            String key = key(state, m, me.id);
            if (key == null) {
                continue;
            }
            List<Message> list = byKey.get(key);
            if (list == null) {
                list = new ArrayList<>();
                byKey.put(key, list);
            }
            list.add(m);
        }
        JSONArray conversations = new JSONArray();
        for (Map.Entry<String, List<Message>> e : byKey.entrySet()) {
            String key = e.getKey();
            boolean group = key.startsWith("g");
            int mark = readMark(state, me.id, key);
            int unread = 0;
            JSONArray messages = new JSONArray();
            for (Message m : e.getValue()) {
                if (m.from != me.id && m.id > mark) {
                    unread++;
                }
                messages.add(message(state, m));
            }
            JSONObject c = new JSONObject(true);
            int id = Integer.parseInt(key.substring(1));
            c.put("id", group ? String.valueOf(id) : state.user(id).username);
            c.put("chatType", group ? "group" : "single");
            c.put("unread", unread);
            c.put("messages", messages);
            conversations.add(c);
        }
        JSONObject data = new JSONObject(true);
        data.put("last", state.lastMessageId());
        data.put("conversations", conversations);
        return data;
    }

    /**
     * Waits up to {@code wait} ms for messages after {@code after} sent to the user by others, or
     * for the user's groups to differ from {@code groups} (when sent).
     */
    private Object poll(Call call, User me) throws ApiException {
        int after = call.intParam("after", 0);
        long deadline = System.currentTimeMillis() + Math.min(Math.max(call.intParam("wait", 0), 0), MAX_WAIT);
        List<Integer> known = null;
        if (call.param("groups") != null) {
            try {
                known = JSON.parseArray(call.param("groups"), Integer.class);
            } catch (JSONException e) {
                throw new ApiException("groups 不是编号数组：" + call.param("groups"));
            }
            Collections.sort(known);
        }
        while (true) {
            State state = call.state();
            List<Message> news = new ArrayList<>();
            for (Message m : state.messages) {
                if (m.id > after && m.from != me.id && key(state, m, me.id) != null) {
                    news.add(m);
                }
            }
            List<Integer> joined = new ArrayList<>();
            for (Group g : state.groupsOf(me.id)) {
                joined.add(g.id);
            }
            Collections.sort(joined);
            boolean groupsChanged = known != null && !known.equals(joined);
            if (!news.isEmpty() || groupsChanged || !call.await(deadline - System.currentTimeMillis())) {
                JSONArray messages = new JSONArray();
                for (Message m : news) {
                    messages.add(message(state, m));
                }
                JSONObject data = new JSONObject(true);
                data.put("last", state.lastMessageId());
                data.put("groups", joined);
                data.put("messages", messages);
                return data;
            }
        }
    }

    private Object markRead(Call call, State state, User me) throws ApiException {
        String conversation = call.required("conversation", "缺少会话");
        String key;
        if ("group".equals(call.param("chat_type"))) {
            try {
                key = "g" + Integer.parseInt(conversation);
            } catch (NumberFormatException e) {
                throw new ApiException("群组不存在：" + conversation);
            }
        } else {
            key = "u" + state.existingName(conversation).id;
        }
        int upto = call.intParam("upto", 0);
        if (upto > readMark(state, me.id, key)) {
            state.readMarks.put(me.id + "/" + key, upto);
        }
        return "";
    }
}
