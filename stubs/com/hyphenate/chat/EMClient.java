package com.hyphenate.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the IM SDK (not served), written from this app's calls: a working IM client over
 * the stand-in app server's im/* paths (stubs/server/AppServer lists them). Users are named by
 * username (the phone; "kefu" is the customer service, who never signs in but receives); the
 * password is the secret the app server issued at verify. Text messages only.
 *
 * <p>What the app calls (and what its new classes may call):
 * <ul>
 * <li>{@code EMClient.getInstance().init(Context)}: once, from the Application. The server is the
 * {@code naoban.server} setting (default http://127.0.0.1:8080/), read at each call. The session is kept in the
 * Context's SharedPreferences ("em_client"), so a restarted app is still signed in
 * ({@code isLoggedInBefore()}); an init with another Application context (a new Robolectric test)
 * starts clean from that context's preferences (caches and message listeners dropped).</li>
 * <li>{@code login(username, password, EMCallBack)}: asynchronous; a sign-in replaces any
 * earlier one. {@code logout(boolean, EMCallBack)}: ends the session at once; the callback runs
 * after the calls already queued. {@code isLoggedInBefore()}, {@code getCurrentUser()} (null when
 * signed out), {@code chatManager()}, {@code groupManager()}.</li>
 * <li>EMChatManager: {@code loadAllConversations()}, {@code getAllConversations()} (by
 * conversation id), {@code getConversation(id, EMConversation.EMConversationType, createIfNotExists)},
 * {@code getUnreadMessageCount()}, {@code sendMessage(EMMessage)} (asynchronous, in order),
 * {@code addMessageListener/removeMessageListener(EMMessageListener)}: while signed in and a
 * listener is registered the client long-polls the server on a thread of its own and calls
 * {@code onMessageReceived(List<EMMessage>)} there (not on the main thread) after adding the
 * messages to their conversations.</li>
 * <li>EMMessage: {@code createTxtSendMessage(text, to)} (to = username, or group id with
 * {@code setChatType(EMMessage.ChatType.GroupChat)}), {@code getChatType()}, {@code getFrom()},
 * {@code getTo()}, {@code getBody().getMessage()}, {@code getMsgTime()} (ms).</li>
 * <li>EMConversation: {@code conversationId()} (the other user's username, or the group id),
 * {@code getType()}, {@code isGroup()}, {@code getUnreadMsgCount()}, {@code getLastMessage()},
 * {@code getAllMessages()}, {@code markAllMessagesAsRead()} (told to the server too).</li>
 * <li>EMGroupManager: {@code loadAllGroups()}, {@code getAllGroups()}, {@code getGroupFromServer},
 * {@code asyncCreateGroup}, {@code addGroupAdmin} (a user not yet in the group joins as a member),
 * {@code addUsersToGroup}, {@code removeUserFromGroup}, {@code destroyGroup}; EMGroup's
 * {@code getGroupId/getGroupName/getOwner/getAdminList}. Group ids are the app server's group ids.</li>
 * </ul>
 * Callbacks of asynchronous calls run on the client's worker thread. Error codes: the server's
 * (1 refused, 2 not signed in), -1 server unreachable.
 */
public class EMClient {

    private static final String TAG = "EMClient";
    private static final String PREFS = "em_client";
    static final int NETWORK_ERROR = -1;
    static final int NOT_SIGNED_IN = 2;

    private static EMClient instance;

    /** A signed-in user: every call made for him carries these. */
    static class Account {
        final String user;
        final String password;

        Account(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "em-worker");
            t.setDaemon(true);
            return t;
        }
    });
    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMGroupManager groupManager = new EMGroupManager(this);
    private Context context;
    private SharedPreferences prefs;
    private volatile Account account;

    private EMClient() {
    }

    public static synchronized EMClient getInstance() {
        if (instance == null) {
            instance = new EMClient();
        }
        return instance;
    }

    private static String serverSetting() {
        String s = System.getProperty("naoban.server", "http://127.0.0.1:8080/");
        return s.endsWith("/") ? s : s + "/";
    }

    public void init(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        synchronized (this) {
            if (app == this.context) {
                return;
            }
            this.context = app;
            prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String user = prefs.getString("user", null);
            account = user == null ? null : new Account(user, prefs.getString("password", ""));
        }
        chatManager.reset(true);
        groupManager.reset();
    }

    public boolean isLoggedInBefore() {
        return account != null;
    }

    public String getCurrentUser() {
        Account a = account;
        return a == null ? null : a.user;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public void login(final String username, final String password, final EMCallBack callback) {
        final Account a;
        synchronized (this) {
            a = new Account(username, password);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    get(a, "im/login");
                } catch (HyphenateException e) {
                    callback.onError(e.getErrorCode(), e.getMessage());
                    return;
                }
                synchronized (EMClient.this) {
                    account = a;
                    if (prefs != null) {
                        prefs.edit().putString("user", a.user).putString("password", a.password).apply();
                    }
                }
                chatManager.reset(false);
                groupManager.reset();
                chatManager.checkPolling();
                callback.onSuccess();
            }
        });
    }

    public void logout(boolean unbindToken, final EMCallBack callback) {
        synchronized (this) {
            account = null;
            if (prefs != null) {
                prefs.edit().clear().apply();
            }
        }
        chatManager.reset(false);
        groupManager.reset();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    // ---------------------------------------------------------------- for the managers

    Account account() {
        return account;
    }

    /** The signed-in account, or a HyphenateException (code 2) when nobody is signed in. */
    Account requireAccount() throws HyphenateException {
        Account a = account;
        if (a == null) {
            throw new HyphenateException(NOT_SIGNED_IN, "未登录");
        }
        return a;
    }

    /** Runs a task on the worker thread, after the tasks given before it. */
    void execute(Runnable task) {
        worker.execute(task);
    }

    static JSONObject get(Account a, String path, Object... keyValues) throws HyphenateException {
        return get(a, 30000, path, keyValues);
    }

    /**
     * GET {@code path} as {@code a}, with the params given as key, value, ... (a null value is left
     * out); the server's envelope when its code is 0, else a HyphenateException.
     */
    static JSONObject get(Account a, int readTimeout, String path, Object... keyValues) throws HyphenateException {
        HttpURLConnection conn = null;
        try {
            StringBuilder url = new StringBuilder(serverSetting()).append(path)
                    .append("?username=").append(encode(a.user))
                    .append("&password=").append(encode(a.password));
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                if (keyValues[i + 1] != null) {
                    url.append('&').append(keyValues[i]).append('=').append(encode(String.valueOf(keyValues[i + 1])));
                }
            }
            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != 200) {
                throw new HyphenateException(NETWORK_ERROR, "服务器错误：HTTP " + conn.getResponseCode());
            }
            JSONObject reply = JSON.parseObject(read(conn.getInputStream()));
            if (reply.getIntValue("code") != 0) {
                throw new HyphenateException(reply.getIntValue("code"), reply.getString("info"));
            }
            return reply;
        } catch (IOException e) {
            throw new HyphenateException(NETWORK_ERROR, "无法连接服务器：" + e.getMessage());
        } catch (RuntimeException e) {
            throw new HyphenateException(NETWORK_ERROR, "服务器回复无法解析：" + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static void log(String message) {
        Log.w(TAG, message);
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
