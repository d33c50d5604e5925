package server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in app server (see AppServer): everything the server knows, in memory, in one
 * place: users, SMS codes and the outbox, notices, files, chat groups, IM messages and read marks,
 * the version info. Every call runs under the server's lock, so nothing here synchronizes itself.
 * An area with data of its own keeps it in a class of its own file, reached through
 * {@link #store(Class)}, so that AppServer.reset() clears it with the rest.
 */
public class State {

    /** Reserved accounts that no sign-in is ever given; users start at 3. */
    public static final int SYSTEM = 1;
    public static final int SERVICE = 2;

    final Map<Integer, User> users = new LinkedHashMap<>();
    private int nextUser = 3;

    /** Codes issued and not yet used, by phone. */
    private final Map<String, String> codes = new HashMap<>();
    /** The texts "sent" to each phone, oldest first, and the last code in them. */
    private final Map<String, List<String>> outbox = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();

    final List<Notice> notices = new ArrayList<>();
    private int nextNotice = 1;

    /** Uploaded files by "hash/name". */
    final Map<String, byte[]> files = new HashMap<>();

    final Map<Integer, Group> groups = new LinkedHashMap<>();
    private int nextGroup = 1;

    final List<Message> messages = new ArrayList<>();
    private int nextMessage = 1;
    /** Per "uid/conversation key": the id of the last message the user has read there. */
    final Map<String, Integer> readMarks = new HashMap<>();

    /** The version info served at "version" (com/common/HttpApi); the app itself is 1 / "1.0". */
    int versionCode = 1;
    String versionName = "1.0";
    String versionDescription = "";
    String versionUrl = "";

    private final Map<Class<?>, Object> stores = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    State() {
        User system = new User(SYSTEM, "system", null, now());
        system.realname = "系统";
        users.put(SYSTEM, system);
        User service = new User(SERVICE, "kefu", null, now());
        service.realname = "客服";
        users.put(SERVICE, service);
    }

    /** The date format of every date the server sends. */
    public static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    public static String now() {
        return date(System.currentTimeMillis());
    }

    /**
     * An area's own data: the one instance of {@code kind} (made with its no-argument constructor
     * on first use) that lives as long as this state.
     */
    @SuppressWarnings("unchecked")
    public <T> T store(Class<T> kind) {
        Object store = stores.get(kind);
        if (store == null) {
            try {
                store = kind.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("store " + kind + " needs a no-argument constructor", e);
            }
            stores.put(kind, store);
        }
        return (T) store;
    }

    // ---------------------------------------------------------------- users and sessions

    public User user(int id) {
        return users.get(id);
    }

    public User userByName(String username) {
        if (username == null) {
            return null;
        }
        for (User u : users.values()) {
            if (username.equals(u.username)) {
                return u;
            }
        }
        return null;
    }

    /** The user with that id; code 1 when there is none. */
    public User existing(int id) throws ApiException {
        User u = users.get(id);
        if (u == null) {
            throw new ApiException("用户不存在：" + id);
        }
        return u;
    }

    /** The user with that username; code 1 when there is none. */
    public User existingName(String username) throws ApiException {
        User u = userByName(username);
        if (u == null) {
            throw new ApiException("用户不存在：" + username);
        }
        return u;
    }

    /**
     * The session rule: {@code user} a user id and {@code password} its secret,
     * else code 2. A disabled account passes only where {@code allowDisabled} (login, which reports
     * the status itself).
     */
    User signedIn(String user, String password, boolean allowDisabled) throws ApiException {
        User u = null;
        try {
            u = user == null ? null : users.get(Integer.parseInt(user.trim()));
        } catch (NumberFormatException e) {
            u = null;
        }
        return checkSecret(u, password, allowDisabled);
    }

    /** The same rule for the IM paths, where the user is named by username (the phone). */
    User imSignedIn(String username, String password) throws ApiException {
        return checkSecret(userByName(username), password, false);
    }

    private User checkSecret(User u, String password, boolean allowDisabled) throws ApiException {
        if (u == null || u.password == null || !u.password.equals(password)
                || (!allowDisabled && !"enable".equals(u.status))) {
            throw new ApiException(ApiException.SESSION, "登录已失效，请重新登录");
        }
        return u;
    }

    /** A new account for a phone: the next id, a secret made once, registered now. */
    User register(String phone) {
        User u = new User(nextUser++, phone, newSecret(), now());
        users.put(u.id, u);
        return u;
    }

    private String newSecret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- SMS codes

    /** Issues a new code for the phone (the older one stops counting) and "sends" it to its outbox. */
    String issueCode(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        lastCodes.put(phone, code);
        List<String> texts = outbox.get(phone);
        if (texts == null) {
            texts = new ArrayList<>();
            outbox.put(phone, texts);
        }
        texts.add("您的验证码是 " + code + "，请勿告诉他人。");
        return code;
    }

    /** True when {@code code} is the code last issued for the phone; a code counts once. */
    boolean takeCode(String phone, String code) {
        String issued = codes.get(phone);
        if (issued == null || !issued.equals(code)) {
            return false;
        }
        codes.remove(phone);
        return true;
    }

    List<String> outbox(String phone) {
        List<String> texts = outbox.get(phone);
        return texts == null ? new ArrayList<String>() : new ArrayList<>(texts);
    }

    String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    // ---------------------------------------------------------------- notices

    /**
     * Leaves a notice for user {@code to}: the one place where notices are made. Each is also
     * pushed to the user's MQTT topic (Push).
     */
    public Notice leaveNotice(int to, String type, String content, int from) {
        Notice n = new Notice(nextNotice++, to, type, content, from, now());
        notices.add(n);
        Push.notice(n);
        return n;
    }

    // ---------------------------------------------------------------- chat groups

    /** The group with that id; code 1 when there is none. */
    public Group existingGroup(int id) throws ApiException {
        Group g = groups.get(id);
        if (g == null) {
            throw new ApiException("群组不存在：" + id);
        }
        return g;
    }

    /** The groups the user is in (owner, administrator or member), oldest first. */
    public List<Group> groupsOf(int uid) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.has(uid)) {
                list.add(g);
            }
        }
        return list;
    }

    /**
     * A new group owned by {@code owner} with the members and administrators given (administrators
     * are members too; the owner in either list is skipped); each of them gets an "enjoygroup" notice.
     */
    public Group createGroup(User owner, String name, Collection<Integer> admins, Collection<Integer> members)
            throws ApiException {
        for (Integer uid : members) {
            existing(uid);
        }
        for (Integer uid : admins) {
            existing(uid);
        }
        Group g = new Group(nextGroup++, name, owner.id);
        for (Integer uid : members) {
            if (uid != owner.id) {
                g.members.add(uid);
            }
        }
        for (Integer uid : admins) {
            if (uid != owner.id) {
                g.members.add(uid);
                g.admins.add(uid);
            }
        }
        groups.put(g.id, g);
        for (Integer uid : g.members) {
            leaveNotice(uid, "enjoygroup", String.valueOf(g.id), owner.id);
        }
        return g;
    }

    /** The owner or an administrator adds users; those not yet in get an "enjoygroup" notice. */
    public void addToGroup(Group g, User by, Collection<Integer> uids) throws ApiException {
        if (!g.manages(by.id)) {
            throw new ApiException("只有群主或管理员可以添加成员");
        }
        for (Integer uid : uids) {
            existing(uid);
        }
        for (Integer uid : uids) {
            if (!g.has(uid)) {
                g.members.add(uid);
                leaveNotice(uid, "enjoygroup", String.valueOf(g.id), by.id);
            }
        }
    }

    /**
     * Removes a member: the owner may remove anyone but himself, an administrator only plain
     * members.
     */
    public void removeFromGroup(Group g, User by, int uid) throws ApiException {
        if (!g.manages(by.id)) {
            throw new ApiException("只有群主或管理员可以移除成员");
        }
        if (uid == g.owner) {
            throw new ApiException("不能移除群主");
        }
        if (!g.members.contains(uid)) {
            throw new ApiException("该用户不在群里");
        }
        if (g.admins.contains(uid) && by.id != g.owner) {
            throw new ApiException("只有群主可以移除管理员");
        }
        g.admins.remove(uid);
        g.members.remove(uid);
    }

    /**
     * The owner makes a user an administrator. A user who is not yet in the group is added as a
     * member first (with an "enjoygroup" notice); the owner himself is refused.
     */
    public void addGroupAdmin(Group g, User by, int uid) throws ApiException {
        if (by.id != g.owner) {
            throw new ApiException("只有群主可以设置管理员");
        }
        if (uid == g.owner) {
            throw new ApiException("群主不能设为管理员");
        }
        existing(uid);
        if (!g.members.contains(uid)) {
            g.members.add(uid);
            leaveNotice(uid, "enjoygroup", String.valueOf(g.id), by.id);
        }
        g.admins.add(uid);
    }

    /** The owner dissolves the group; its messages go with it. */
    public void destroyGroup(Group g, User by) throws ApiException {
        if (by.id != g.owner) {
            throw new ApiException("只有群主可以解散群");
        }
        groups.remove(g.id);
        for (Iterator<Message> it = messages.iterator(); it.hasNext(); ) {
            Message m = it.next();
            if (m.group && m.to == g.id) {
                it.remove();
            }
        }
    }

    // ---------------------------------------------------------------- IM messages

    Message addMessage(int from, int to, boolean group, String text) {
        Message m = new Message(nextMessage++, from, to, group, text, System.currentTimeMillis());
        messages.add(m);
        return m;
    }

    /** The id of the newest message so far (0 when there is none). */
    int lastMessageId() {
        return nextMessage - 1;
    }
}
