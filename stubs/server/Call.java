package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in app server (see AppServer): one call as a Route sees it: its path, its
 * query params (decoded UTF-8), and the user the session check found ({@code null} on open paths).
 * An absent param, "" and the literal "null" all read as absent.
 */
public class Call {

    private final AppServer server;
    private final String path;
    private final String name;
    private final Map<String, String> params;
    private final User user;
    private String info = "操作成功";

    Call(AppServer server, String path, String name, Map<String, String> params, User user) {
        this.server = server;
        this.path = path;
        this.name = name;
        this.params = params;
        this.user = user;
    }

    /** The path without the leading slash, e.g. "api/login". */
    public String path() {
        return path;
    }

    /** The path's last part, e.g. "login" for "api/login": what an area switches on. */
    public String name() {
        return name;
    }

    /** The signed-in user (api/* and im/* paths); null on open paths. */
    public User user() {
        return user;
    }

    public State state() {
        return server.state();
    }

    /** The param's value, or null when it is absent, "" or "null". */
    public String param(String key) {
        String value = params.get(key);
        if (value == null || value.isEmpty() || value.equals("null")) {
            return null;
        }
        return value;
    }

    /** The param's value; a reply with code 1 and {@code info} when it is absent. */
    public String required(String key, String info) throws ApiException {
        String value = param(key);
        if (value == null) {
            throw new ApiException(info);
        }
        return value;
    }

    /** A decimal param; {@code absent} when it is absent, code 1 when it is not a number. */
    public int intParam(String key, int absent) throws ApiException {
        String value = param(key);
        if (value == null) {
            return absent;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiException("参数 " + key + " 不是数字：" + value);
        }
    }

    /** A comma list of decimal ids ("3,7,9"); empty when absent; code 1 on a part that is no number. */
    public List<Integer> ids(String key) throws ApiException {
        List<Integer> ids = new ArrayList<>();
        String value = param(key);
        if (value == null) {
            return ids;
        }
        for (String part : value.split(",")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            try {
                ids.add(Integer.parseInt(part));
            } catch (NumberFormatException e) {
                throw new ApiException("参数 " + key + " 含有非数字的编号：" + part);
            }
        }
        return ids;
    }

    /** A comma list of names ("138..,139.."); empty when absent. */
    public List<String> names(String key) {
        List<String> names = new ArrayList<>();
        String value = param(key);
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    names.add(part.trim());
                }
            }
        }
        return names;
    }

    /** Sets the envelope's {@code info} for a successful reply (default "操作成功"). */
    public void info(String info) {
        this.info = info;
    }

    String info() {
        return info;
    }

    /**
     * For long polls: gives the server's lock up for at most {@code millis} and returns when another
     * call has finished (every finished call wakes the waiting ones), the time is up or the server
     * stops. Re-check the condition after it returns; false means stop waiting (time up or the
     * server stopping).
     */
    public boolean await(long millis) {
        return server.await(millis);
    }
}
