package com.hyphenate.chat;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the IM SDK (not served), written from this app's calls: a text message, one to one
 * ({@code to} a username) or in a group ({@code to} the group id). See EMClient for the API.
 */
public class EMMessage {

    public enum ChatType {
        Chat, GroupChat
    }

    private final String from;
    private final String to;
    private final EMTextMessageBody body;
    private volatile ChatType chatType = ChatType.Chat;
    /** The server's id (null until the server has it) and time, in ms. */
    private volatile String msgId;
    private volatile long msgTime;

    private EMMessage(String from, String to, String text, long msgTime) {
        this.from = from;
        this.to = to;
        this.body = new EMTextMessageBody(text);
        this.msgTime = msgTime;
    }

    /** A text message from the signed-in user to {@code username} (or to a group, see setChatType). */
    public static EMMessage createTxtSendMessage(String content, String username) {
        return new EMMessage(EMClient.getInstance().getCurrentUser(), username, content, System.currentTimeMillis());
    }

    /** A message as the server sends it: {msgId, from, to, chatType, text, time}. */
    static EMMessage fromServer(JSONObject o) {
        EMMessage m = new EMMessage(o.getString("from"), o.getString("to"), o.getString("text"), o.getLongValue("time"));
        m.chatType = "group".equals(o.getString("chatType")) ? ChatType.GroupChat : ChatType.Chat;
        m.msgId = o.getString("msgId");
        return m;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public EMTextMessageBody getBody() {
        return body;
    }

    public long getMsgTime() {
        return msgTime;
    }

    /** What the server answered to the send: its id and time. */
    void sent(String msgId, long msgTime) {
        this.msgId = msgId;
        this.msgTime = msgTime;
    }

    /** The server's id as a number, 0 while the server has none. */
    int serverId() {
        try {
            return msgId == null ? 0 : Integer.parseInt(msgId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The conversation it belongs to for {@code user}: the group, or the other party. */
    String conversationId(String user) {
        if (chatType == ChatType.GroupChat) {
            return to;
        }
        return from != null && from.equals(user) ? to : from;
    }
}
