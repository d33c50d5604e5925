package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the stand-in app server (see AppServer): organizations, departments, their members and
 * positions, kept in Organizations. A user sees an organization when he is in
 * some organization of its tree.
 * <pre>
 * api/query_root_organization_list   [{id, name}] of the roots above the user's organizations
 * api/query_organization_info        id: [OrganizationInfoBean] ([] when unknown or not seen);
 *                                    id 0: those the user owns or manages (all, for level admin)
 * api/query_department_list          id: [OrganizationInfoBean] of those directly under it
 * api/add_organization               name, superior, manager, member (uids), type, content: a
 *                                    department owned by the user, who owns or manages the superior
 * api/apply_organization             name, industry, scale, position, authorize: approved at once
 *                                    (the server stands in for the admin console): the user owns a
 *                                    new root, his position is set, he gets an "organize" notice
 * api/manager_organization           operate, id, userid: owner or manager only; addmember (uids),
 *                                    cancelmember (the owner can't go; a manager removes only
 *                                    plain members), setadmin (a member), canceladmin (a manager;
 *                                    the owner can't be demoted)
 * api/remove_group_organization      id, type: 1 an organization with all under it (owner only),
 *                                    2 a chat group (State.destroyGroup: owner only)
 * api/update_organization_oppointment users (uids), value: the position of the user himself or of
 *                                    people in organizations he manages
 * api/list_chengyuan                 type, id: [MemberBean] (1 owner, 2 manager or administrator,
 *                                    0 member) of organization (type 1) or group (type 2) id
 * </pre>
 * OrganizationInfoBean: {id, name, owner (uid as text), owner_name (the owner's username: the app
 * chats with it), owner_portrait, manager, members (EmployeeBean lists, the owner in neither),
 * subsection ([{id, name}] of those directly under it)}.
 */
class OrganizationApi implements Route {

    OrganizationApi(AppServer server) {
        server.api(this, "query_root_organization_list", "query_organization_info", "query_department_list",
                "add_organization", "apply_organization", "manager_organization", "remove_group_organization",
                "update_organization_oppointment", "list_chengyuan");
    }

    @Override
    public Object handle(Call call) throws ApiException {
        switch (call.name()) {
            case "query_root_organization_list":
                return rootList(call);
            case "query_organization_info":
                return organizationInfo(call);
            case "query_department_list":
                return departmentList(call);
            case "add_organization":
                return addOrganization(call);
            case "apply_organization":
                return applyOrganization(call);
            case "manager_organization":
                return managerOrganization(call);
            case "remove_group_organization":
                return remove(call);
            case "update_organization_oppointment":
                return updateAppointment(call);
            case "list_chengyuan":
                return listMembers(call);
            default:
                throw new ApiException("没有这个接口：" + call.path());
        }
    }

    private Object rootList(Call call) {
        Organizations orgs = call.state().store(Organizations.class);
        Set<Organization> roots = new LinkedHashSet<>();
        for (Organization o : orgs.of(call.user().id)) {
            roots.add(orgs.root(o));
        }
        JSONArray data = new JSONArray();
        for (Organization o : roots) {
            JSONObject r = new JSONObject(true);
            r.put("id", o.id);
            r.put("name", o.name);
            data.add(r);
        }
        return data;
    }

    private Object organizationInfo(Call call) throws ApiException {
        State state = call.state();
        Organizations orgs = state.store(Organizations.class);
        User me = call.user();
        int id = call.intParam("id", 0);
        JSONArray data = new JSONArray();
        if (id == 0) {
            for (Organization o : orgs.all()) {
                if (o.manages(me.id) || "admin".equals(me.level)) {
                    data.add(info(state, o));
                }
            }
        } else {
            Organization o = orgs.get(id);
            if (o != null && orgs.sees(me.id, o)) {
                data.add(info(state, o));
            }
        }
        return data;
    }

    private Object departmentList(Call call) throws ApiException {
        State state = call.state();
        Organizations orgs = state.store(Organizations.class);
        Organization o = orgs.existing(call.intParam("id", 0));
        JSONArray data = new JSONArray();
        if (orgs.sees(call.user().id, o)) {
            for (Organization child : orgs.children(o.id)) {
                data.add(info(state, child));
            }
        }
        return data;
    }

    private Object addOrganization(Call call) throws ApiException {
        State state = call.state();
        Organizations orgs = state.store(Organizations.class);
        User me = call.user();
        Organization superior = orgs.existing(call.intParam("superior", 0));
        if (!superior.manages(me.id) && !"admin".equals(me.level)) {
            throw new ApiException("只有上级组织的创建者或负责人可以添加部门");
        }
        String name = call.required("name", "部门名称不能为空").trim();
        List<Integer> managers = call.ids("manager");
        List<Integer> members = call.ids("member");
        existing(state, managers);
        existing(state, members);
        Organization o = orgs.create(state, name, superior.id, me);
        for (Integer uid : managers) {
            if (uid != me.id) {
                o.managers.add(uid);
            }
        }
        for (Integer uid : members) {
            if (!o.has(uid)) {
                o.members.add(uid);
            }
        }
        orgs.refreshLevels(state, o.managers);
        call.info("创建成功");
        return "";
    }

    private Object applyOrganization(Call call) throws ApiException {
        State state = call.state();
        User me = call.user();
        String name = call.required("name", "组织名称不能为空").trim();
        Organization o = state.store(Organizations.class).create(state, name, 0, me);
        if (call.param("position") != null) {
            me.appointment = call.param("position").trim();
        }
        state.leaveNotice(me.id, "organize", String.valueOf(o.id), State.SYSTEM);
        call.info("申请已通过");
        return "";
    }

    private Object managerOrganization(Call call) throws ApiException {
        State state = call.state();
        Organizations orgs = state.store(Organizations.class);
        User me = call.user();
        Organization o = orgs.existing(call.intParam("id", 0));
        if (!o.manages(me.id)) {
            throw new ApiException("只有创建者或负责人可以管理组织");
        }
        List<Integer> uids = call.ids("userid");
        if (uids.isEmpty()) {
            throw new ApiException("请选择一个成员！");
        }
        String operate = call.required("operate", "未知的操作");
        if ("addmember".equals(operate)) {
            existing(state, uids);
            for (Integer uid : uids) {
                if (!o.has(uid)) {
                    o.members.add(uid);
                }
            }
            call.info("添加成功");
            return "";
        }
        int uid = uids.get(0);
        switch (operate) {
            case "cancelmember":
                if (uid == o.owner) {
                    throw new ApiException("不能移除创建者");
                }
                if (o.managers.contains(uid) && me.id != o.owner) {
                    throw new ApiException("只有创建者可以移除负责人");
                }
                if (!o.managers.remove(uid) && !o.members.remove(uid)) {
                    throw new ApiException("该用户不是组织成员");
                }
                call.info("移除成功");
                break;
            case "setadmin":
                if (!o.members.remove(uid)) {
                    throw new ApiException(o.manages(uid) ? "该用户已经是负责人" : "该用户不是组织成员");
                }
                o.managers.add(uid);
                call.info("设置成功");
                break;
            case "canceladmin":
                if (uid == o.owner) {
                    throw new ApiException("不能取消创建者");
                }
                if (!o.managers.remove(uid)) {
                    throw new ApiException("该用户不是负责人");
                }
                o.members.add(uid);
                call.info("取消成功");
                break;
            default:
                throw new ApiException("未知的操作：" + operate);
        }
        orgs.refreshLevel(state, uid);
        return "";
    }

    private Object remove(Call call) throws ApiException {
        State state = call.state();
        User me = call.user();
        int id = call.intParam("id", 0);
        if (call.intParam("type", 0) == 2) {
            state.destroyGroup(state.existingGroup(id), me);
        } else {
            Organizations orgs = state.store(Organizations.class);
            Organization o = orgs.existing(id);
            if (o.owner != me.id) {
                throw new ApiException("只有创建者可以删除组织");
            }
            orgs.refreshLevels(state, orgs.remove(o));
        }
        call.info("删除成功");
        return "";
    }

    private Object updateAppointment(Call call) throws ApiException {
        State state = call.state();
        Organizations orgs = state.store(Organizations.class);
        User me = call.user();
        List<Integer> uids = call.ids("users");
        if (uids.isEmpty()) {
            throw new ApiException("请选择成员");
        }
        List<User> users = new ArrayList<>();
        for (Integer uid : uids) {
            boolean may = uid == me.id;
            for (Organization o : orgs.of(uid)) {
                may = may || o.manages(me.id);
            }
            if (!may) {
                throw new ApiException("只能设置你管理的组织中成员的职位");
            }
            users.add(state.existing(uid));
        }
        for (User u : users) {
            u.appointment = text(call, "value");
        }
        call.info("设置成功");
        return "";
    }

    private Object listMembers(Call call) throws ApiException {
        State state = call.state();
        int me = call.user().id;
        int id = call.intParam("id", 0);
        JSONArray data = new JSONArray();
        if (call.intParam("type", 0) == 2) {
            Group g = state.existingGroup(id);
            if (!g.has(me)) {
                throw new ApiException("你不在这个群里");
            }
            data.add(state.user(g.owner).member(1));
            for (Integer uid : g.members) {
                data.add(state.user(uid).member(g.level(uid)));
            }
        } else {
            Organizations orgs = state.store(Organizations.class);
            Organization o = orgs.existing(id);
            if (!orgs.sees(me, o)) {
                throw new ApiException("你不在这个组织里");
            }
            for (Integer uid : o.people()) {
                data.add(state.user(uid).member(o.level(uid)));
            }
        }
        return data;
    }

    // ---------------------------------------------------------------- helpers

    private static String text(Call call, String key) {
        return call.param(key) == null ? "" : call.param(key).trim();
    }

    private static void existing(State state, List<Integer> uids) throws ApiException {
        for (Integer uid : uids) {
            if (uid <= State.SERVICE) {
                throw new ApiException("用户不存在：" + uid);
            }
            state.existing(uid);
        }
    }

    private static JSONObject info(State state, Organization o) {
        Organizations orgs = state.store(Organizations.class);
        User owner = state.user(o.owner);
        JSONObject r = new JSONObject(true);
        r.put("id", o.id);
        r.put("name", o.name);
        r.put("owner", String.valueOf(o.owner));
        r.put("owner_name", owner.username);
        r.put("owner_portrait", owner.portrait);
        r.put("manager", employees(state, o.managers));
        r.put("members", employees(state, o.members));
        JSONArray subsection = new JSONArray();
        for (Organization child : orgs.children(o.id)) {
            JSONObject c = new JSONObject(true);
            c.put("id", child.id);
            c.put("name", child.name);
            subsection.add(c);
        }
        r.put("subsection", subsection);
        return r;
    }

    /** EmployeeBean of each user, without the ticket counts. */
    static JSONArray employees(State state, Iterable<Integer> uids) {
        JSONArray list = new JSONArray();
        for (Integer uid : uids) {
            User u = state.user(uid);
            JSONObject e = new JSONObject(true);
            e.put("id", String.valueOf(u.id));
            e.put("username", u.username);
            e.put("realname", u.realname);
            e.put("portrait", u.portrait);
            e.put("appointment", u.appointment);
            list.add(e);
        }
        return list;
    }
}
