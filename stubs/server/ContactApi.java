package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

/**
 * Part of the stand-in app server (see AppServer): contacts, friend requests and contact groups,
 * and another user's profile (query_friend_info). The data is Contacts.
 * <pre>
 * api/query_contacts_list       [ContactBean] of the user's friends, with the user's label as content
 * api/query_contact_exist       keyword: [{id, username}] of the user whose phone it is (the user
 *                               himself too: the app refuses that one), [] when none
 * api/add_contact               id: a request to that user, who gets an "invite" notice; refused for
 *                               oneself, a reserved or unknown account, a friend, a request pending
 * api/accept_add_request        id (the asker): the two become friends, the invite notices go, the
 *                               asker gets an "accept" notice
 * api/refuse_add_request        id (the asker): the request and its invite notices go
 * api/add_contacts_group_list   links (uids), value (the group's name): labels those of the uids
 *                               that are the user's friends
 * api/query_friend_info         other_user (a phone, else a user id): [UserInfoBean]
 * </pre>
 */
class ContactApi implements Route {

    ContactApi(AppServer server) {
        server.api(this, "query_contacts_list", "query_contact_exist", "add_contact", "accept_add_request",
                "refuse_add_request", "add_contacts_group_list", "query_friend_info");
    }

    @Override
    public Object handle(Call call) throws ApiException {
        switch (call.name()) {
            case "query_contacts_list":
                return contactsList(call);
            case "query_contact_exist":
                return contactExist(call);
            case "add_contact":
                return addContact(call);
            case "accept_add_request":
                return answer(call, true);
            case "refuse_add_request":
                return answer(call, false);
            case "add_contacts_group_list":
                return addContactsGroup(call);
            case "query_friend_info":
                return friendInfo(call);
            default:
                throw new ApiException("没有这个接口：" + call.path());
        }
    }

    private Object contactsList(Call call) {
        State state = call.state();
        Contacts contacts = state.store(Contacts.class);
        int me = call.user().id;
        JSONArray data = new JSONArray();
        for (Integer uid : contacts.friendsOf(me)) {
            User u = state.user(uid);
            JSONObject o = new JSONObject(true);
            o.put("uid", String.valueOf(u.id));
            o.put("username", u.username);
            o.put("realname", u.realname);
            o.put("portrait", u.portrait);
            o.put("content", contacts.label(me, uid));
            data.add(o);
        }
        return data;
    }

    private Object contactExist(Call call) throws ApiException {
        String keyword = call.required("keyword", "请输入手机号码").trim();
        JSONArray data = new JSONArray();
        User u = call.state().userByName(keyword);
        if (u != null && u.id > State.SERVICE) {
            JSONObject o = new JSONObject(true);
            o.put("id", String.valueOf(u.id));
            o.put("username", u.username);
            data.add(o);
        }
        return data;
    }

    private Object addContact(Call call) throws ApiException {
        State state = call.state();
        Contacts contacts = state.store(Contacts.class);
        int me = call.user().id;
        int to = call.intParam("id", 0);
        if (to == me) {
            throw new ApiException("你不能添加自己为好友！");
        }
        if (to <= State.SERVICE || state.user(to) == null) {
            throw new ApiException("用户不存在");
        }
        if (contacts.areFriends(me, to)) {
            throw new ApiException("对方已经是你的好友");
        }
        if (contacts.hasRequest(me, to)) {
            throw new ApiException("好友请求已发送，请等待对方回应");
        }
        contacts.addRequest(me, to);
        state.leaveNotice(to, "invite", String.valueOf(me), me);
        call.info("好友请求已发送");
        return "";
    }

    /** Accepts or refuses the request from {@code id}; either way it and its invite notices go. */
    private Object answer(Call call, boolean accept) throws ApiException {
        State state = call.state();
        Contacts contacts = state.store(Contacts.class);
        int me = call.user().id;
        int from = call.intParam("id", 0);
        if (!contacts.hasRequest(from, me)) {
            throw new ApiException("没有这个好友请求");
        }
        contacts.removeRequest(from, me);
        for (Iterator<Notice> it = state.notices.iterator(); it.hasNext(); ) {
            Notice n = it.next();
            if (n.to == me && n.from == from && "invite".equals(n.type)) {
                it.remove();
            }
        }
        if (accept) {
            contacts.befriend(me, from);
            state.leaveNotice(from, "accept", String.valueOf(me), me);
            call.info("你们已经是好友了");
        } else {
            call.info("已拒绝好友请求");
        }
        return "";
    }

    private Object addContactsGroup(Call call) throws ApiException {
        String name = call.required("value", "分组名称不能为空").trim();
        Contacts contacts = call.state().store(Contacts.class);
        int me = call.user().id;
        int count = 0;
        for (Integer uid : call.ids("links")) {
            if (contacts.areFriends(me, uid)) {
                contacts.setLabel(me, uid, name);
                count++;
            }
        }
        if (count == 0) {
            throw new ApiException("请选择你的好友");
        }
        call.info("分组已添加");
        return "";
    }

    /** By phone first (ChatNewActivity passes the username), else by id (ChatActivity passes the uid). */
    private Object friendInfo(Call call) throws ApiException {
        State state = call.state();
        String other = call.required("other_user", "用户不存在").trim();
        User u = state.userByName(other);
        if (u == null && other.matches("\\d{1,9}")) {
            u = state.user(Integer.parseInt(other));
        }
        if (u == null) {
            throw new ApiException("用户不存在");
        }
        JSONArray data = new JSONArray();
        data.add(Organizations.profile(state, u));
        return data;
    }
}
