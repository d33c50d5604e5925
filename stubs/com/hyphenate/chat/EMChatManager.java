package com.hyphenate.chat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the IM SDK (not served), written from this app's calls: the signed-in user's
 * conversations and text messages over the app server's im/* paths. The conversations are cached
 * (loaded on first use or by loadAllConversations()); while signed in with a message listener
 * registered, a thread of its own long-polls im/poll, adds what others sent to the conversations
 * (unread) and tells the listeners on that thread. See EMClient for the API.
 */
public class EMChatManager {

    /** How long one poll may wait on the server, in ms. */
    private static final int POLL_WAIT = 5000;

    private final EMClient client;
    private final Map<String, EMConversation> conversations = new LinkedHashMap<>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private boolean loaded;
    /** The newest message id the cache has seen. */
    private int cursor;
    /** The account the polling thread runs for, null when none runs. */
    private EMClient.Account polling;

    EMChatManager(EMClient client) {
        this.client = client;
    }

    synchronized void reset(boolean dropListeners) {
        conversations.clear();
        loaded = false;
        cursor = 0;
        if (dropListeners) {
            listeners.clear();
        }
    }

    /** Loads every conversation of the signed-in user from the server (failures are only logged). */
    public void loadAllConversations() {
        EMClient.Account a = client.account();
        if (a == null) {
            return;
        }
        JSONObject data;
        try {
            data = EMClient.get(a, "im/conversations").getJSONObject("data");
        } catch (HyphenateException e) {
            EMClient.log("loadAllConversations: " + e.getMessage());
            return;
        }
        synchronized (this) {
            if (client.account() != a) {
                return;
            }
            conversations.clear();
            JSONArray list = data.getJSONArray("conversations");
            for (int i = 0; i < list.size(); i++) {
                JSONObject c = list.getJSONObject(i);
                EMConversation conversation = new EMConversation(this, c.getString("id"),
                        "group".equals(c.getString("chatType")) ? EMConversation.EMConversationType.GroupChat
                                : EMConversation.EMConversationType.Chat);
                JSONArray messages = c.getJSONArray("messages");
                for (int j = 0; j < messages.size(); j++) {
                    conversation.messages.add(EMMessage.fromServer(messages.getJSONObject(j)));
                }
                conversation.unread = c.getIntValue("unread");
                conversations.put(conversation.conversationId(), conversation);
            }
            cursor = data.getIntValue("last");
            loaded = true;
        }
    }

    private void loadIfNeeded() {
        boolean need;
        synchronized (this) {
            need = !loaded;
        }
        if (need) {
            loadAllConversations();
        }
    }

    /** Every conversation by its id (a copy), loaded first if it never was. */
    public Map<String, EMConversation> getAllConversations() {
        loadIfNeeded();
        synchronized (this) {
            return new LinkedHashMap<>(conversations);
        }
    }

    /** The conversation with that user (username) or group (id); null when there is none and may not be made. */
    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        loadIfNeeded();
        synchronized (this) {
            EMConversation c = conversations.get(id);
            if (c == null && createIfNotExists) {
                c = new EMConversation(this, id, type);
                conversations.put(id, c);
            }
            return c;
        }
    }

    /** Messages not read yet in all conversations. */
    public int getUnreadMessageCount() {
        loadIfNeeded();
        synchronized (this) {
            int count = 0;
            for (EMConversation c : conversations.values()) {
                count += c.unread;
            }
            return count;
        }
    }

    /**
     * Adds the message to its conversation at once and sends it on the worker thread, after the
     * messages sent before it. A refused send is logged; the message stays in the conversation.
     */
    public void sendMessage(final EMMessage message) {
        final EMClient.Account a = client.account();
        if (a == null) {
            EMClient.log("sendMessage: not signed in");
            return;
        }
        final boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
        EMConversation c = getConversation(message.getTo(), group ? EMConversation.EMConversationType.GroupChat
                : EMConversation.EMConversationType.Chat, true);
        synchronized (this) {
            c.messages.add(message);
        }
        client.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject sent = EMClient.get(a, "im/send", "to", message.getTo(), "chat_type", group ? "group" : "single",
                            "text", message.getBody().getMessage()).getJSONObject("data");
                    message.sent(sent.getString("msgId"), sent.getLongValue("time"));
                } catch (HyphenateException e) {
                    EMClient.log("sendMessage to " + message.getTo() + ": " + e.getMessage());
                }
            }
        });
    }

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
        checkPolling();
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    // ---------------------------------------------------------------- for the client

    void markRead(EMConversation conversation) {
        int upto = 0;
        synchronized (this) {
            conversation.unread = 0;
            for (EMMessage m : conversation.messages) {
                upto = Math.max(upto, m.serverId());
            }
        }
        final EMClient.Account a = client.account();
        if (a == null || upto == 0) {
            return;
        }
        final String id = conversation.conversationId();
        final String chatType = conversation.isGroup() ? "group" : "single";
        final int last = upto;
        client.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EMClient.get(a, "im/mark_read", "conversation", id, "chat_type", chatType, "upto", last);
                } catch (HyphenateException e) {
                    EMClient.log("markAllMessagesAsRead " + id + ": " + e.getMessage());
                }
            }
        });
    }

    synchronized void dropGroup(String groupId) {
        EMConversation c = conversations.get(groupId);
        if (c != null && c.isGroup()) {
            conversations.remove(groupId);
        }
    }

    /** Starts the polling thread when someone is signed in, a listener is registered and none runs. */
    void checkPolling() {
        final EMClient.Account a;
        synchronized (this) {
            a = client.account();
            if (a == null || listeners.isEmpty() || polling == a) {
                return;
            }
            polling = a;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                poll(a);
            }
        }, "em-poll");
        t.setDaemon(true);
        t.start();
    }

    private void poll(EMClient.Account a) {
        while (true) {
            synchronized (this) {
                if (client.account() != a || listeners.isEmpty() || polling != a) {
                    if (polling == a) {
                        polling = null;
                    }
                    return;
                }
            }
            loadIfNeeded();
            int after;
            synchronized (this) {
                after = loaded ? cursor : -1;
            }
            try {
                if (after < 0) {
                    throw new HyphenateException(EMClient.NETWORK_ERROR, "conversations not loaded");
                }
                JSONObject data = EMClient.get(a, POLL_WAIT + 15000, "im/poll", "after", after, "wait", POLL_WAIT,
                        "groups", client.groupManager().knownIds()).getJSONObject("data");
                List<EMMessage> received = receive(a, data);
                JSONArray joined = data.getJSONArray("groups");
                if (client.groupManager().sync(a, joined)) {
                    keepGroups(joined);
                }
                if (!received.isEmpty()) {
                    for (EMMessageListener listener : listeners) {
                        listener.onMessageReceived(received);
                    }
                }
            } catch (HyphenateException e) {
                if (e.getErrorCode() == EMClient.NOT_SIGNED_IN) {
                    synchronized (this) {
                        if (polling == a) {
                            polling = null;
                        }
                    }
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /** Adds the polled messages newer than the cache to their conversations, unread. */
    private synchronized List<EMMessage> receive(EMClient.Account a, JSONObject data) {
        List<EMMessage> received = new ArrayList<>();
        if (client.account() != a) {
            return received;
        }
        JSONArray messages = data.getJSONArray("messages");
        for (int i = 0; i < messages.size(); i++) {
            EMMessage m = EMMessage.fromServer(messages.getJSONObject(i));
            if (m.serverId() <= cursor) {
                continue;
            }
            String id = m.conversationId(a.user);
            EMConversation c = conversations.get(id);
            if (c == null) {
                c = new EMConversation(this, id, m.getChatType() == EMMessage.ChatType.GroupChat
                        ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat);
                conversations.put(id, c);
            }
            c.messages.add(m);
            c.unread++;
            received.add(m);
        }
        cursor = Math.max(cursor, data.getIntValue("last"));
        return received;
    }

    /** Drops the group conversations of groups the user is no longer in. */
    private synchronized void keepGroups(JSONArray joined) {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < joined.size(); i++) {
            ids.add(joined.getString(i));
        }
        for (Iterator<EMConversation> it = conversations.values().iterator(); it.hasNext(); ) {
            EMConversation c = it.next();
            if (c.isGroup() && !ids.contains(c.conversationId())) {
                it.remove();
            }
        }
    }
}
