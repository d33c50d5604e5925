package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import server.Schedules.Schedule;

/**
 * Part of the stand-in app server (see AppServer): schedules, kept in Schedules.
 * <pre>
 * api/add_schedule          title, content, starttime (yyyy-MM-dd HH:mm[:ss]), member (uids), loop
 *                           (none, day, week, month, year), alarm (none or minutes): a schedule of the
 *                           user's with those people; {id}
 * api/add_group_schedule    the same with type (1 organization, 2 group): {id}
 * api/schedule_list         lifecycle (enable: unfinished, soonest first; disenable: finished,
 *                           latest first), page (10 rows; absent: all): {list: [ScheduleInfoBean],
 *                           total} of the schedules the user is among the people of
 * api/remove_info           id, type (schedule only): the author deletes it, another of its people
 *                           leaves it
 * </pre>
 * A schedule is unfinished until its start time has passed; a repeating one then moves on to its
 * next time, so it stays unfinished. A timer leaves each of the people a "schedulealarm" notice
 * (content the schedule id, from the author) {@code alarm} minutes before each start.
 * ScheduleInfoBean: {id, title, content, starttime, loop, alarm, author (uid as text), author_name}.
 */
class ScheduleApi implements Route {

    private static final int PAGE = 10;
    private static final List<String> LOOPS = Arrays.asList("none", "day", "week", "month", "year");

    ScheduleApi(final AppServer server) {
        server.api(this, "add_schedule", "add_group_schedule", "schedule_list", "remove_info");
        new Timer("schedule-reminders", true).schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (server) {
                    remind(server.state());
                }
            }
        }, 1000, 1000);
    }

    @Override
    public Object handle(Call call) throws ApiException {
        switch (call.name()) {
            case "add_schedule":
                return add(call);
            case "add_group_schedule":
                int type = call.intParam("type", 2);
                if (type != 1 && type != 2) {
                    throw new ApiException("未知的类型：" + type);
                }
                return add(call);
            case "schedule_list":
                return list(call);
            case "remove_info":
                return remove(call);
            default:
                throw new ApiException("没有这个接口：" + call.path());
        }
    }

    private Object add(Call call) throws ApiException {
        State state = call.state();
        String title = call.required("title", "日程名称不能为空").trim();
        long start = parseTime(call.required("starttime", "请选择开始时间"));
        String loop = call.param("loop") == null ? "none" : call.param("loop");
        if (!LOOPS.contains(loop)) {
            throw new ApiException("未知的重复方式：" + loop);
        }
        String alarm = call.param("alarm") == null ? "none" : call.param("alarm");
        if (!alarm.equals("none") && !alarm.matches("[1-9]\\d{0,5}")) {
            throw new ApiException("提醒时间不对：" + alarm);
        }
        List<Integer> members = call.ids("member");
        for (Integer uid : members) {
            if (uid <= State.SERVICE) {
                throw new ApiException("用户不存在：" + uid);
            }
            state.existing(uid);
        }
        String content = call.param("content") == null ? "" : call.param("content").trim();
        Schedule s = state.store(Schedules.class).add(call.user().id, title, content, start, loop, alarm);
        s.people.addAll(members);
        remind(state);
        JSONObject data = new JSONObject(true);
        data.put("id", s.id);
        call.info("添加成功");
        return data;
    }

    private Object list(Call call) throws ApiException {
        State state = call.state();
        final boolean finished = "disenable".equals(call.param("lifecycle"));
        final long now = System.currentTimeMillis();
        List<Schedule> list = state.store(Schedules.class).of(call.user().id);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).finished(now) != finished) {
                list.remove(i);
            }
        }
        Collections.sort(list, new Comparator<Schedule>() {
            @Override
            public int compare(Schedule a, Schedule b) {
                int c = Long.compare(a.start, b.start) != 0 ? Long.compare(a.start, b.start) : Integer.compare(a.id, b.id);
                return finished ? -c : c;
            }
        });
        int page = call.intParam("page", -1);
        int from = page < 1 ? 0 : Math.min((page - 1) * PAGE, list.size());
        int to = page < 1 ? list.size() : Math.min(from + PAGE, list.size());
        JSONArray rows = new JSONArray();
        for (Schedule s : list.subList(from, to)) {
            JSONObject o = new JSONObject(true);
            o.put("id", s.id);
            o.put("title", s.title);
            o.put("content", s.content);
            o.put("starttime", State.date(s.start));
            o.put("loop", s.loop);
            o.put("alarm", s.alarm);
            o.put("author", String.valueOf(s.author));
            o.put("author_name", state.user(s.author).displayName());
            rows.add(o);
        }
        JSONObject data = new JSONObject(true);
        data.put("list", rows);
        data.put("total", list.size());
        return data;
    }

    private Object remove(Call call) throws ApiException {
        if (!"schedule".equals(call.param("type"))) {
            throw new ApiException("不能删除这一类内容：" + call.param("type"));
        }
        Schedules schedules = call.state().store(Schedules.class);
        int me = call.user().id;
        Schedule s = schedules.get(call.intParam("id", 0));
        if (s == null || !s.people.contains(me)) {
            throw new ApiException("日程不存在");
        }
        if (s.author == me) {
            schedules.remove(s);
        } else {
            s.people.remove(me);
        }
        call.info("删除成功");
        return "";
    }

    /** Leaves the reminders that are due: a "schedulealarm" notice for each of the people. */
    private static void remind(State state) {
        long now = System.currentTimeMillis();
        for (Schedule s : state.store(Schedules.class).all()) {
            if (s.remindNow(now)) {
                for (Integer uid : s.people) {
                    state.leaveNotice(uid, "schedulealarm", String.valueOf(s.id), s.author);
                }
            }
        }
    }

    /** yyyy-MM-dd HH:mm:ss, or without the seconds; code 1 otherwise. */
    private static long parseTime(String text) throws ApiException {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text.trim()).getTime();
            } catch (ParseException e) {
                // the next pattern
            }
        }
        throw new ApiException("时间格式不对：" + text);
    }
}
