/*
 * Opens the chat screen for a chat-client conversation. The conversation id goes in the userId
 * extra, and only group conversations add chatType 2, so one-to-one chats send no chatType extra.
 */
package com.common;

import android.app.Activity;
import android.content.Intent;

import com.gartavio.naoban.im.ChatNewActivity;
import com.hyphenate.chat.EMConversation;

/**
 * 界面跳转
 */
public class NavigateUtil {

    /**
     * 打开会话的聊天界面：userId 为对方用户名或群组 id，群聊时 chatType 为 2
     */
    public static void enterChatNewActivity(Activity activity, EMConversation conversation) {
        Intent intent = new Intent(activity, ChatNewActivity.class);
        intent.putExtra("userId", conversation.conversationId());
        if (conversation.isGroup()) {
            intent.putExtra("chatType", 2);
        }
        activity.startActivity(intent);
    }
}
