package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in app server (see AppServer): tasks, kept in Tasks. Each
 * request and confirmation leaves the other party a notice whose content is the task id.
 * <pre>
 * api/add_task_info              title, content, ticket, starttime, endtime, leader (one uid),
 *                                member (uids, copies), loop, priority, attachment: {id}; the
 *                                leader gets "assignedtask"
 * api/query_task_list            page (1.., absent or -1 all; 10 a page), status (doing = normal,
 *                                delay, waite_acceptance; finished; stopped; absent all), mine (1
 *                                published, 2 led, 3 copied; absent any of them), limit (with status
 *                                finished: 1 finished by the end time, 2 after it):
 *                                {list: [TaskInfoBean], total}, newest first
 * api/query_ticket_info          id: TaskInfoBean; for those in the task and for who oversees its
 *                                leader (owns or manages an organization he is in, or one above)
 * api/update_ticket_info         tid, key, value: the author sets ticket, status (normal, delay,
 *                                stopped), quota (the leader gets "taskquota"), priority, endtime,
 *                                attachment; the leader progress (0-100) and attachment. The author
 *                                setting a task that waits for acceptance back to normal refuses it:
 *                                the leader gets "agreestatus"
 * api/request_ticket             id: the leader asks; the author gets "requestticket"
 * api/ensure_update_ticket       id: the author confirms; the leader gets "agreeticket"
 * api/request_task_status        id, status: the leader asks; kept as pending; "requeststatus"
 * api/ensure_update_task_status  id: the author confirms (the value goes by update_ticket_info);
 *                                "agreestatus"
 * api/request_task_acceptance    id: the leader, from normal or delay: waite_acceptance;
 *                                "requestfinish"
 * api/ensure_task_acceptance     id: the author, from waite_acceptance: finished, finishtime now;
 *                                "agreefinish"
 * api/list_member_task           type (1 organization, 2 group), id, member: {list, total} of the
 *                                tasks the member leads, for an owner or manager of that
 *                                organization or one above it (group: owner or administrator), the
 *                                member in it or under it
 * </pre>
 * Only an open task (not finished or stopped) takes changes and requests.
 */
class TaskApi implements Route {

    private static final int PAGE_SIZE = 10;
    private static final List<String> STATUSES = Arrays.asList("normal", "delay", "stopped");

    TaskApi(AppServer server) {
        server.api(this, "add_task_info", "query_task_list", "query_ticket_info", "update_ticket_info",
                "request_ticket", "ensure_update_ticket", "request_task_status", "ensure_update_task_status",
                "request_task_acceptance", "ensure_task_acceptance", "list_member_task");
    }

    @Override
    public Object handle(Call call) throws ApiException {
        switch (call.name()) {
            case "add_task_info":
                return add(call);
            case "query_task_list":
                return list(call);
            case "query_ticket_info":
                return info(call);
            case "update_ticket_info":
                return update(call);
            case "list_member_task":
                return memberTasks(call);
            default:
                return step(call);
        }
    }

    private Object add(Call call) throws ApiException {
        State state = call.state();
        int me = call.user().id;
        String title = call.required("title", "任务名称不能为空").trim();
        int leader = call.intParam("leader", 0);
        if (leader <= State.SERVICE || state.user(leader) == null) {
            throw new ApiException("请选择负责人");
        }
        List<Integer> members = new ArrayList<>();
        for (Integer uid : call.ids("member")) {
            state.existing(uid);
            if (uid != leader && !members.contains(uid)) {
                members.add(uid);
            }
        }
        String ticket = call.param("ticket") == null ? "0" : number(call.param("ticket"), "工作券数量");
        String starttime = date(call.required("starttime", "开始时间不能为空"));
        String endtime = date(call.required("endtime", "结束时间不能为空"));
        Task t = state.store(Tasks.class).add(me, leader);
        t.members.addAll(members);
        t.title = title;
        t.content = call.param("content") == null ? "" : call.param("content");
        t.ticket = ticket;
        t.starttime = starttime;
        t.endtime = endtime;
        t.loop = call.param("loop") == null ? "none" : call.param("loop");
        t.priority = call.param("priority") == null ? "普通" : call.param("priority");
        t.attachment = call.param("attachment") == null ? "" : call.param("attachment");
        notice(state, t.leader, "assignedtask", t, me);
        call.info("任务已发布");
        JSONObject data = new JSONObject(true);
        data.put("id", t.id);
        return data;
    }

    private Object list(Call call) throws ApiException {
        State state = call.state();
        int me = call.user().id;
        int mine = call.intParam("mine", 0);
        String status = call.param("status");
        int limit = call.intParam("limit", 0);
        List<JSONObject> rows = new ArrayList<>();
        for (Task t : state.store(Tasks.class).newestFirst()) {
            boolean ofMine = mine == 1 ? t.author == me : mine == 2 ? t.leader == me
                    : mine == 3 ? t.members.contains(me) : t.involves(me);
            boolean ofStatus = status == null || status.equals("all")
                    || (status.equals("doing") ? t.doing() : status.equals(t.status));
            if ("finished".equals(status) && (limit == 1 || limit == 2)) {
                // 按时完成：完成时间不晚于结束时间；超时完成：晚于结束时间（同一格式的文本可直接比较）
                ofStatus = ofStatus && (t.finishtime.compareTo(t.endtime) <= 0) == (limit == 1);
            }
            if (ofMine && ofStatus) {
                rows.add(t.bean(state));
            }
        }
        return page(rows, call.intParam("page", 0));
    }

    private Object info(Call call) throws ApiException {
        State state = call.state();
        Task t = existing(call, "id");
        int me = call.user().id;
        if (!t.involves(me) && !Tasks.oversees(state, me, t.leader)) {
            throw new ApiException("你无权查看该任务");
        }
        return t.bean(state);
    }

    private Object update(Call call) throws ApiException {
        State state = call.state();
        Task t = open(existing(call, "tid"));
        int me = call.user().id;
        String key = call.required("key", "缺少要修改的项");
        String value = call.param("value");
        if (key.equals("attachment")) {
            if (me != t.author && me != t.leader) {
                throw new ApiException("只有发布者和负责人可以修改附件");
            }
            t.attachment = value == null ? "" : value;
        } else if (key.equals("progress")) {
            if (me != t.leader) {
                throw new ApiException("只有负责人可以更新进度");
            }
            String progress = number(value, "进度");
            if (Integer.parseInt(progress) > 100) {
                throw new ApiException("进度不能超过 100");
            }
            t.progress = progress;
        } else {
            if (me != t.author) {
                throw new ApiException("只有发布者可以修改，负责人请申请");
            }
            switch (key) {
                case "ticket":
                    t.ticket = number(value, "工作券数量");
                    break;
                case "status":
                    if (!STATUSES.contains(value)) {
                        throw new ApiException("任务状态不正确：" + value);
                    }
                    if (t.status.equals("waite_acceptance") && value.equals("normal")) {
                        // 拒绝验收
                        notice(state, t.leader, "agreestatus", t, me);
                    }
                    t.status = value;
                    break;
                case "quota":
                    t.quota = oneOf(value, "评价", "无", "差评", "好评");
                    notice(state, t.leader, "taskquota", t, me);
                    break;
                case "priority":
                    t.priority = oneOf(value, "优先级", "普通", "紧急", "超级紧急");
                    break;
                case "endtime":
                    t.endtime = date(value == null ? "" : value);
                    break;
                default:
                    throw new ApiException("不能修改：" + key);
            }
        }
        call.info("修改成功");
        return "";
    }

    /** The requests of the leader and the confirmations of the author. */
    private Object step(Call call) throws ApiException {
        State state = call.state();
        Task t = existing(call, "id");
        int me = call.user().id;
        boolean request = call.name().startsWith("request_");
        if (me != (request ? t.leader : t.author)) {
            throw new ApiException(request ? "只有负责人可以申请" : "只有发布者可以确认");
        }
        int other = request ? t.author : t.leader;
        switch (call.name()) {
            case "request_ticket":
                notice(state, other, "requestticket", open(t), me);
                call.info("已申请调整工作券");
                break;
            case "ensure_update_ticket":
                notice(state, other, "agreeticket", t, me);
                call.info("工作券已修改");
                break;
            case "request_task_status":
                String status = call.param("status");
                if (!STATUSES.contains(status)) {
                    throw new ApiException("任务状态不正确：" + status);
                }
                open(t);
                notice(state, other, "requeststatus", t, me);
                call.info("已申请修改任务状态");
                break;
            case "ensure_update_task_status":
                notice(state, other, "agreestatus", t, me);
                call.info("任务状态已修改");
                break;
            case "request_task_acceptance":
                if (!t.status.equals("normal") && !t.status.equals("delay")) {
                    throw new ApiException("该任务现在不能申请验收");
                }
                t.status = "waite_acceptance";
                notice(state, other, "requestfinish", t, me);
                call.info("已申请验收");
                break;
            case "ensure_task_acceptance":
                if (!t.status.equals("waite_acceptance")) {
                    throw new ApiException("该任务尚未申请验收");
                }
                t.status = "finished";
                t.finishtime = State.now();
                notice(state, other, "agreefinish", t, me);
                call.info("验收通过");
                break;
            default:
                throw new ApiException("没有这个接口：" + call.path());
        }
        return "";
    }

    private Object memberTasks(Call call) throws ApiException {
        State state = call.state();
        int me = call.user().id;
        int member = call.intParam("member", 0);
        int id = call.intParam("id", 0);
        boolean allowed;
        if (call.intParam("type", 1) == 2) {
            Group g = state.existingGroup(id);
            allowed = g.manages(me) && g.has(member);
        } else {
            Organizations orgs = state.store(Organizations.class);
            Organization o = orgs.existing(id);
            allowed = false;
            for (Organization above : orgs.all()) {
                if (above.manages(me) && orgs.tree(above).contains(o)) {
                    allowed = true;
                }
            }
            boolean in = false;
            for (Organization under : orgs.tree(o)) {
                in = in || under.has(member);
            }
            allowed = allowed && in;
        }
        if (!allowed) {
            throw new ApiException("你无权查看该成员的任务");
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Task t : state.store(Tasks.class).newestFirst()) {
            if (t.leader == member) {
                rows.add(t.bean(state));
            }
        }
        return page(rows, call.intParam("page", 0));
    }

    /** PagerDataBean of a page of {@code rows} (pages start at 1; 0 or less: all of them). */
    static JSONObject page(List<JSONObject> rows, int page) {
        JSONArray list = new JSONArray();
        int from = page > 0 ? (page - 1) * PAGE_SIZE : 0;
        int to = page > 0 ? Math.min(rows.size(), from + PAGE_SIZE) : rows.size();
        for (int i = from; i < to; i++) {
            list.add(rows.get(i));
        }
        JSONObject data = new JSONObject(true);
        data.put("list", list);
        data.put("total", rows.size());
        return data;
    }

    private static Task existing(Call call, String key) throws ApiException {
        Task t = call.state().store(Tasks.class).get(call.intParam(key, 0));
        if (t == null) {
            throw new ApiException("任务不存在");
        }
        return t;
    }

    private static Task open(Task t) throws ApiException {
        if (!t.doing()) {
            throw new ApiException("任务已结束");
        }
        return t;
    }

    private static void notice(State state, int to, String type, Task t, int from) {
        if (to != from) {
            state.leaveNotice(to, type, String.valueOf(t.id), from);
        }
    }

    private static String number(String value, String what) throws ApiException {
        if (value == null || !value.trim().matches("\\d{1,6}")) {
            throw new ApiException(what + "必须是数字");
        }
        return String.valueOf(Integer.parseInt(value.trim()));
    }

    private static String oneOf(String value, String what, String... allowed) throws ApiException {
        if (!Arrays.asList(allowed).contains(value)) {
            throw new ApiException(what + "不正确：" + value);
        }
        return value;
    }

    /** "yyyy-MM-dd HH:mm:ss"; "yyyy-MM-dd HH:mm" gets ":00". */
    private static String date(String value) throws ApiException {
        String v = value.trim().length() == 16 ? value.trim() + ":00" : value.trim();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setLenient(false);
        try {
            return format.format(format.parse(v));
        } catch (ParseException e) {
            throw new ApiException("时间格式不正确：" + value);
        }
    }
}
