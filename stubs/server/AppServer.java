package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's backend server, which is not part of this project: one small program on
 * the JDK's HTTP server with fastjson, state in memory (State), answering what the app's code asks,
 * each reply computed from the stored state. Tests start it in-process with {@link #start(int)}
 * (0 = a free loopback port) and point the app at {@link #baseUrl()} (the {@code naoban.server}
 * setting); the start command runs {@link #main(String[])}.
 *
 * <h3>Transport</h3>
 * {@code api/*}, {@code im/*} and {@code sms/*}: GET with query params (UTF-8 form encoding), HTTP 200,
 * {@code Content-Type: application/json; charset=utf-8}, {@code Cache-Control: no-store}, body
 * {@code {"code":0,"info":"..","data":..}}: code 0 done, 1 refused ({@code info} says why), 2 the
 * session has ended; {@code data} is {@code []} on every refusal. Absent, "" and "null" params are
 * the same. Every {@code api/*} call but verify carries {@code user} (the user id) and
 * {@code password} (the secret verify issued); every {@code im/*} call {@code username} (the phone)
 * and {@code password} (the same secret); a bad pair answers code 2, also on {@code api/login}.
 * Ids are decimal; 1 (system) and 2 (customer service, IM name {@code kefu}) are reserved accounts
 * no sign-in is given; users start at 3. Dates are {@code yyyy-MM-dd HH:mm:ss}.
 * Every notice left (State.leaveNotice) is also published to the user's MQTT topic
 * {@code naoban/<uid>/peer} on the broker of the settings mqtt.host / mqtt.port (Push).
 *
 * <h3>Paths</h3>
 * <pre>
 * sms/send_code                  phone, country: issues a code for the phone into its outbox (the
 *                                stand-in for the text message; tests read outbox()/lastCode()); data ""
 * api/verify_verification_code   phone, code (no session): the code last issued for the phone, used
 *                                once; registers the phone on first use; [{id, password}]
 * api/login                      [UserInfoBean] (status, enjoytime = registration, viptime "", ...)
 * api/query_user_center_info, api/update_user_info, api/update_phone   the user centre: UserCenterApi
 * api/add_payment                a renewal order, recorded unpaid (nothing pays it): PaymentApi
 * weblogin/new_code, weblogin/status, api/accept_login   QR-code login for another device's web
 *                                client (a stand-in, not part of this app): QrLoginApi
 * api/query_contacts_list ...   contacts, friend requests, contact groups, query_friend_info: ContactApi
 * api/*organization*, ...        organizations, departments, members, list_chengyuan: OrganizationApi
 * api/query_employee_list, api/organization_workticket   people with work tickets: EmployeeApi
 * api/*schedule*, api/remove_info   schedules and their reminders (schedulealarm notices): ScheduleApi
 * api/*task*, api/*ticket*, ...  tasks, their requests and confirmations, a member's tasks: TaskApi
 * api/query_notice_message, api/remove_message   the user's notices: NoticeApi
 * api/query_group_list           [GroupInfoBean] of the groups the user is in
 * api/add_group                  name, administrator, member (uid lists), type, content: {groupId}
 * api/add_group_user             groupid, member (uid list): owner or administrator only
 * api/delete_group_user          groupid, member (one uid): owner (anyone) or administrator (members)
 * api/group_member               group_ids (comma list): [MemberBean] of those groups the user is in
 * upload                         POST, the file's bytes as the body, name = the file name (no session):
 *                                {file_url, file_name, file_hash} (MD5 hex) in the envelope
 * files/&lt;hash&gt;/&lt;name&gt;            the uploaded bytes, 404 when unknown
 * version                        the update info for com/common/HttpApi, no envelope:
 *                                {"status":1,"versionCode":..,"versionName":..,"description":..,"url":..}
 * ad/main.html                   the workspace's banner page (HTML)
 * im/login                       checks the pair; {username}
 * im/create_group                name, desc, members (usernames), style, max_users: IM group
 * im/add_admin                   group, admin: owner only; a user not yet in the group joins as a
 *                                member and becomes administrator; the owner himself is refused
 * im/joined_groups               [IM group]
 * im/group                       group: IM group (any signed-in user may read a group)
 * im/add_members                 group, members (usernames): owner or administrator
 * im/remove_member               group, member (username): as api/delete_group_user
 * im/destroy_group               group: owner only; the group's messages go with it
 * im/send                        to (username or group id), chat_type (single|group), text: message
 * im/conversations               {last, conversations: [{id, chatType, unread, messages}]}
 * im/poll                        after (message id), wait (ms, long poll, at most 30000), groups
 *                                (the client's group ids as a JSON array): {last, groups, messages}
 *                                with the messages after {@code after} sent to the user by others
 * im/mark_read                   conversation, chat_type, upto (message id)
 * </pre>
 * IM group: {groupId, groupName, description, owner, admins, members} (usernames; members
 * includes the owner and the administrators). IM message: {msgId, from, to, chatType, text, time}
 * (time in ms).
 *
 * <h3>Adding an area</h3>
 * Write {@code server/XxxApi.java} implementing Route; its constructor takes the AppServer and
 * registers its names with {@code server.api(this, "name", ...)} (session checked) or
 * {@code server.open(this, "path")}; {@code handle} switches on {@code call.name()}, reads params
 * with {@code call.param/required/intParam/ids}, the user with {@code call.user()}, the state with
 * {@code call.state()} (its own data through {@code state.store(Xxx.class)}), leaves notices with
 * {@code state.leaveNotice(to, type, content, from)}, and returns {@code data} or throws
 * ApiException. Then add one line {@code new XxxApi(this);} to the constructor below.
 */
public class AppServer {

    private enum Session { NONE, USER, IM }

    private static class Entry {
        final Route route;
        final Session session;

        Entry(Route route, Session session) {
            this.route = route;
            this.session = session;
        }
    }

    private final Map<String, Entry> routes = new HashMap<>();
    private final Map<String, HttpHandler> pages = new LinkedHashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private State state = new State();

    private AppServer(int port) throws IOException {
        new UserApi(this);
        new FileApi(this);
        new GroupApi(this);
        new ImApi(this);
        new ContactApi(this);
        new OrganizationApi(this);
        new EmployeeApi(this);
        new ScheduleApi(this);
        new TaskApi(this);
        new NoticeApi(this);
        new UserCenterApi(this);
        new PaymentApi(this);
        new QrLoginApi(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "app-server-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
    }

    /** Starts a server on loopback; {@code port} 0 takes a free one. */
    public static AppServer start(int port) throws IOException {
        AppServer server = new AppServer(port);
        server.http.start();
        return server;
    }

    /**
     * The start command: port from the first argument, else from the {@code naoban.server}
     * setting's URL, else 8080.
     */
    public static void main(String[] args) throws Exception {
        int port = 8080;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else if (System.getProperty("naoban.server") != null) {
            int p = URI.create(System.getProperty("naoban.server")).getPort();
            if (p > 0) {
                port = p;
            }
        }
        AppServer server = start(port);
        System.out.println("app server at " + server.baseUrl());
        Thread.currentThread().join();
    }

    /** What {@code naoban.server} is set to: "http://127.0.0.1:PORT/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Forgets everything: back to the reserved accounts 1 and 2 and the default version. */
    public synchronized void reset() {
        state = new State();
        notifyAll();
    }

    /** The texts the SMS stand-in has "sent" to a phone, oldest first. */
    public synchronized List<String> outbox(String phone) {
        return state.outbox(phone);
    }

    /** The last code issued for a phone (used or not), or null. */
    public synchronized String lastCode(String phone) {
        return state.lastCode(phone);
    }

    /** The version info served at "version" (default 1, "1.0": the app's own). */
    public synchronized void setVersion(int versionCode, String versionName, String description, String url) {
        state.versionCode = versionCode;
        state.versionName = versionName;
        state.versionDescription = description == null ? "" : description;
        state.versionUrl = url == null ? "" : url;
    }

    synchronized State state() {
        return state;
    }

    // ---------------------------------------------------------------- registration

    /** Registers {@code api/<name>} for each name, with the session check. */
    public void api(Route route, String... names) {
        for (String name : names) {
            routes.put("api/" + name, new Entry(route, Session.USER));
        }
    }

    /** Registers {@code im/<name>} for each name, with the IM session check (username + password). */
    public void im(Route route, String... names) {
        for (String name : names) {
            routes.put("im/" + name, new Entry(route, Session.IM));
        }
    }

    /** Registers whole paths (e.g. "sms/send_code") that need no session. */
    public void open(Route route, String... paths) {
        for (String path : paths) {
            routes.put(path, new Entry(route, Session.NONE));
        }
    }

    /** A handler of its own (no envelope) for every path starting with {@code prefix}. */
    public void page(String prefix, HttpHandler handler) {
        pages.put(prefix, handler);
    }

    // ---------------------------------------------------------------- serving

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(1);
            Entry entry = routes.get(path);
            if (entry != null) {
                serve(exchange, path, entry);
                return;
            }
            for (Map.Entry<String, HttpHandler> page : pages.entrySet()) {
                if (path.startsWith(page.getKey())) {
                    page.getValue().handle(exchange);
                    return;
                }
            }
            if (path.startsWith("api/") || path.startsWith("im/") || path.startsWith("sms/")) {
                sendJson(exchange, envelope(ApiException.FAILED, "没有这个接口：" + path, new JSONArray()));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange, String path, Entry entry) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        JSONObject reply;
        synchronized (this) {
            try {
                if (!"GET".equals(exchange.getRequestMethod())) {
                    throw new ApiException("只接受 GET 请求");
                }
                User user = null;
                if (entry.session == Session.USER) {
                    user = state.signedIn(params.get("user"), params.get("password"), path.equals("api/login"));
                } else if (entry.session == Session.IM) {
                    user = state.imSignedIn(params.get("username"), params.get("password"));
                }
                Call call = new Call(this, path, path.substring(path.lastIndexOf('/') + 1), params, user);
                Object data = entry.route.handle(call);
                reply = envelope(0, call.info(), data == null ? "" : data);
            } catch (ApiException e) {
                reply = envelope(e.code, e.getMessage(), new JSONArray());
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = envelope(ApiException.FAILED, "服务器出错：" + e, new JSONArray());
            }
            // every finished call wakes the long polls, which then look again
            notifyAll();
        }
        sendJson(exchange, reply);
    }

    /**
     * Waits on the server's lock (held by the calling route) for at most {@code millis}; false when
     * there is nothing to wait for (the time is up).
     */
    boolean await(long millis) {
        if (millis <= 0) {
            return false;
        }
        try {
            wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    static JSONObject envelope(int code, String info, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("info", info);
        o.put("data", data);
        return o;
    }

    static void sendJson(HttpExchange exchange, JSONObject body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** Query params as the app's client encodes them (form encoding, UTF-8); a repeated key keeps the last. */
    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
