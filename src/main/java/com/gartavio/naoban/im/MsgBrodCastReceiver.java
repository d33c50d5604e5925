/*
 * Turns a received MessageBean broadcast into a system notification through Utils.showNotifi,
 * after a preference check and a check against the chat currently open in ChatActivity.
 */
package com.gartavio.naoban.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartavio.naoban.activity.workspace.notice.NoticeCenterActivity;
import com.gartavio.naoban.im.bean.MessageBean;
import com.gartavio.naoban.im.common.Utils;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

/**
 * MsgService 收到的消息和服务器通知（广播 com.gartavio.naoban.msgBrodCastReceiver，extra "data"）显示成通知：
 * 免打扰时不显示，正在看的聊天的消息不显示；点开任务通知进任务详情，聊天消息进它的聊天，其他进通知中心。
 */
public class MsgBrodCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MessageBean msg = intent.getParcelableExtra("data");
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        // Returns without notifying when the extra is missing or isDisturb() returns false.
        if (msg == null || !prefs.isDisturb()) {
            return;
        }
        // Builds the key compared with ChatActivity.openChat: ChatConstant.GROUP plus the receiver
        // id for group messages, and the sender id for one-to-one messages. Other types leave it
        // null and are never suppressed by this check.
        String chat = null;
        if (msg.getType().contains("im_group:")) {
            chat = ChatConstant.GROUP + msg.getReceiverId();
        } else if (msg.getType().contains("im:")) {
            chat = msg.getSenderId();
        }
        if (chat != null && chat.equals(ChatActivity.openChat)) {
            return;
        }
        Utils.showNotifi(context, NoticeCenterActivity.class, msg, prefs.isNotifyVoice());
    }
}
