package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

/**
 * Stand-in for the IM SDK (not served), written from this app's calls: told of the messages others
 * sent to the signed-in user (EMChatManager.addMessageListener), on the client's polling thread,
 * not the main thread.
 */
public interface EMMessageListener {

    void onMessageReceived(List<EMMessage> messages);
}
