package server;

import com.alibaba.fastjson.JSONObject;

/**
 * Part of the stand-in app server (see AppServer): an account. {@code username} is the phone
 * number (and the IM name); {@code password} the secret issued at registration (null for the
 * reserved accounts 1 and 2, which no sign-in is ever given).
 */
public class User {

    final int id;
    String username;
    String password;
    String realname = "";
    String portrait = "";
    String province = "";
    String city = "";
    String company = "";
    String department = "";
    String appointment = "";
    String intro = "";
    /** "" for a plain user, "manager" for one who owns or manages an organization, "admin". */
    String level = "";
    /** "enable", or anything else for a disabled account. */
    String status = "enable";
    /** The registration moment (yyyy-MM-dd HH:mm:ss); the app derives the trial from it. */
    String enjoytime;
    /** The paid membership's end; "" until an order is paid, which nothing here does. */
    String viptime = "";
    String vipaddr = "";
    String viptitle = "";

    User(int id, String username, String password, String enjoytime) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.enjoytime = enjoytime;
    }

    /** The name the app shows: the real name, or the username while it is empty. */
    String displayName() {
        return realname.isEmpty() ? username : realname;
    }

    /** UserInfoBean; an area adds its own fields (e.g. the ticket counts) to it. */
    JSONObject info() {
        JSONObject o = new JSONObject(true);
        o.put("id", String.valueOf(id));
        o.put("username", username);
        o.put("realname", realname);
        o.put("portrait", portrait);
        o.put("status", status);
        o.put("level", level);
        o.put("viptime", viptime);
        o.put("enjoytime", enjoytime);
        o.put("vipaddr", vipaddr);
        o.put("viptitle", viptitle);
        o.put("company", company);
        o.put("department", department);
        o.put("appointment", appointment);
        o.put("intro", intro);
        o.put("city", city);
        o.put("province", province);
        return o;
    }

    /** MemberBean with {@code level} 1 owner, 2 administrator or manager, 0 member. */
    JSONObject member(int memberLevel) {
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("username", username);
        o.put("realname", realname);
        o.put("portrait", portrait);
        o.put("appointment", appointment);
        o.put("level", memberLevel);
        return o;
    }
}
