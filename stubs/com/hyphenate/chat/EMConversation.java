package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IM SDK (not served), written from this app's calls: the messages between the
 * signed-in user and another user, or in a group, with the count of those not read yet. See
 * EMClient for the API. Kept by EMChatManager, which guards it with its own lock.
 */
public class EMConversation {

    public enum EMConversationType {
        Chat, GroupChat
    }

    private final EMChatManager manager;
    private final String id;
    private final EMConversationType type;
    final List<EMMessage> messages = new ArrayList<>();
    int unread;

    EMConversation(EMChatManager manager, String id, EMConversationType type) {
        this.manager = manager;
        this.id = id;
        this.type = type;
    }

    /** The other user's username, or the group id. */
    public String conversationId() {
        return id;
    }

    public boolean isGroup() {
        return type == EMConversationType.GroupChat;
    }

    public int getUnreadMsgCount() {
        synchronized (manager) {
            return unread;
        }
    }

    /** The newest message, or null when there is none. */
    public EMMessage getLastMessage() {
        synchronized (manager) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    /** The messages, oldest first (a copy). */
    public List<EMMessage> getAllMessages() {
        synchronized (manager) {
            return new ArrayList<>(messages);
        }
    }

    /** Clears the unread count here and on the server. */
    public void markAllMessagesAsRead() {
        manager.markRead(this);
    }
}
