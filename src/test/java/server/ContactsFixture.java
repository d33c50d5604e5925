package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gartavio.naoban.AppTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The contacts and organizations tests' hold on the stand-in server: users made and changed as the
 * server stores them, other users acting through its HTTP API, and what it stored.
 */
public class ContactsFixture {

    /** A user for the phone, as a first sign-in would register it; returns its id. */
    public static int register(AppServer s, String phone) {
        synchronized (s) {
            return s.state().register(phone).id;
        }
    }

    /** Sets a stored profile field of a user (realname, city, enjoytime, ...). */
    public static void set(AppServer s, int uid, String field, String value) throws Exception {
        synchronized (s) {
            User.class.getDeclaredField(field).set(s.state().user(uid), value);
        }
    }

    public static void befriend(AppServer s, int a, int b) {
        synchronized (s) {
            s.state().store(Contacts.class).befriend(a, b);
        }
    }

    public static boolean friends(AppServer s, int a, int b) {
        synchronized (s) {
            return s.state().store(Contacts.class).areFriends(a, b);
        }
    }

    /** The notices left for a user, each as "type from". */
    public static List<String> notices(AppServer s, int to) {
        List<String> list = new ArrayList<>();
        synchronized (s) {
            for (Notice n : s.state().notices) {
                if (n.to == to) {
                    list.add(n.type + " " + n.from);
                }
            }
        }
        return list;
    }

    /** An organization as stored, "name owner managers members" (e.g. "总部 3 [4] [5]"), or null. */
    public static String organization(AppServer s, int id) {
        synchronized (s) {
            Organization o = s.state().store(Organizations.class).get(id);
            return o == null ? null : o.name + " " + o.owner + " " + o.managers + " " + o.members;
        }
    }

    /** A stored profile field of a user (level, appointment, ...). */
    public static Object get(AppServer s, int uid, String field) throws Exception {
        synchronized (s) {
            return User.class.getDeclaredField(field).get(s.state().user(uid));
        }
    }

    /** Calls api/{name} as user {@code uid} with the params given as name, value pairs; the reply. */
    public static JSONObject call(AppServer s, int uid, String name, String... params) throws Exception {
        StringBuilder url = new StringBuilder(s.baseUrl() + "api/" + name + "?user=" + uid + "&password=");
        synchronized (s) {
            url.append(s.state().user(uid).password);
        }
        for (int i = 0; i < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return JSON.parseObject(new String(AppTestBase.download(url.toString()), StandardCharsets.UTF_8));
    }
}
