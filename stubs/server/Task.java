package server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in app server (see AppServer): a task. {@code author}
 * published it, {@code leader} (负责人) carries it out, {@code members} get copies (抄送).
 * {@code status} is normal, delay, waite_acceptance, finished or stopped; {@code ticket} and
 * {@code progress} are digits; {@code attachment} is "hash/name," per file ("" when none);
 * {@code finishtime} is "" until the author accepts it.
 */
public class Task {

    final int id;
    final int author;
    final int leader;
    final List<Integer> members = new ArrayList<>();
    String title;
    String content;
    String ticket;
    String starttime;
    String endtime;
    String finishtime = "";
    String loop;
    String priority;
    String attachment;
    String status = "normal";
    String progress = "0";
    String quota = "无";

    Task(int id, int author, int leader) {
        this.id = id;
        this.author = author;
        this.leader = leader;
    }

    /** Still being worked on: normal, delay or waiting for acceptance (the lists' "doing"). */
    boolean doing() {
        return !"finished".equals(status) && !"stopped".equals(status);
    }

    /** Author, leader or one who got a copy. */
    boolean involves(int uid) {
        return uid == author || uid == leader || members.contains(uid);
    }

    /** TaskInfoBean, the names taken from the users now. */
    JSONObject bean(State state) {
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("title", title);
        o.put("content", content);
        o.put("status", status);
        o.put("starttime", starttime);
        o.put("endtime", endtime);
        o.put("finishtime", finishtime);
        o.put("leader", String.valueOf(leader));
        o.put("leader_name", name(state, leader));
        o.put("author", String.valueOf(author));
        o.put("author_name", name(state, author));
        StringBuilder uids = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (Integer uid : members) {
            if (uids.length() > 0) {
                uids.append(',');
                names.append(',');
            }
            uids.append(uid);
            names.append(name(state, uid));
        }
        o.put("member", uids.toString());
        o.put("reader_name", names.toString());
        o.put("priority", priority);
        o.put("ticket", ticket);
        o.put("progress", progress);
        o.put("quota", quota);
        o.put("attachment", attachment);
        o.put("loop", loop);
        return o;
    }

    private static String name(State state, int uid) {
        User u = state.user(uid);
        return u == null ? "" : u.displayName();
    }
}
