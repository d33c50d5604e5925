package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the stand-in app server (see AppServer): the app's chat-group endpoints, by user
 * id, over the same groups the IM stand-in uses (ImApi).
 */
class GroupApi implements Route {

    GroupApi(AppServer server) {
        server.api(this, "query_group_list", "add_group", "add_group_user", "delete_group_user", "group_member");
    }

    @Override
    public Object handle(Call call) throws ApiException {
        switch (call.name()) {
            case "query_group_list":
                return groupList(call);
            case "add_group":
                return addGroup(call);
            case "add_group_user":
                return addGroupUser(call);
            case "delete_group_user":
                return deleteGroupUser(call);
            case "group_member":
                return groupMember(call);
            default:
                throw new ApiException("没有这个接口：" + call.path());
        }
    }

    /** GroupInfoBean of each group the user is in. */
    private Object groupList(Call call) {
        State state = call.state();
        JSONArray data = new JSONArray();
        for (Group g : state.groupsOf(call.user().id)) {
            User owner = state.user(g.owner);
            JSONObject o = new JSONObject(true);
            o.put("id", g.id);
            o.put("name", g.name);
            o.put("owner", String.valueOf(g.owner));
            o.put("owner_name", owner.displayName());
            o.put("owner_portrait", owner.portrait);
            JSONArray admins = new JSONArray();
            JSONArray members = new JSONArray();
            for (Integer uid : g.members) {
                if (g.admins.contains(uid)) {
                    admins.add(state.user(uid).member(2));
                } else {
                    members.add(state.user(uid).member(0));
                }
            }
            o.put("administrator", admins);
            o.put("member", members);
            data.add(o);
        }
        return data;
    }

    private Object addGroup(Call call) throws ApiException {
        String name = call.required("name", "群名称不能为空").trim();
        Group g = call.state().createGroup(call.user(), name, call.ids("administrator"), call.ids("member"));
        JSONObject data = new JSONObject(true);
        data.put("groupId", String.valueOf(g.id));
        call.info("创建成功");
        return data;
    }

    private Object addGroupUser(Call call) throws ApiException {
        State state = call.state();
        Group g = state.existingGroup(call.intParam("groupid", 0));
        List<Integer> uids = call.ids("member");
        if (uids.isEmpty()) {
            throw new ApiException("请选择要添加的成员");
        }
        state.addToGroup(g, call.user(), uids);
        call.info("添加成功");
        return "";
    }

    private Object deleteGroupUser(Call call) throws ApiException {
        State state = call.state();
        Group g = state.existingGroup(call.intParam("groupid", 0));
        int uid = call.intParam("member", 0);
        if (uid == 0) {
            throw new ApiException("请选择要移除的成员");
        }
        state.removeFromGroup(g, call.user(), uid);
        call.info("移除成功");
        return "";
    }

    /** MemberBean of the owner (1), administrators (2) and members (0) of the groups named that the user is in. */
    private Object groupMember(Call call) throws ApiException {
        State state = call.state();
        int me = call.user().id;
        Set<Integer> seen = new LinkedHashSet<>();
        JSONArray data = new JSONArray();
        for (Integer id : call.ids("group_ids")) {
            Group g = state.groups.get(id);
            if (g == null || !g.has(me)) {
                continue;
            }
            if (seen.add(g.owner)) {
                data.add(state.user(g.owner).member(1));
            }
            for (Integer uid : g.admins) {
                if (seen.add(uid)) {
                    data.add(state.user(uid).member(2));
                }
            }
            for (Integer uid : g.members) {
                if (seen.add(uid)) {
                    data.add(state.user(uid).member(0));
                }
            }
        }
        return data;
    }
}
