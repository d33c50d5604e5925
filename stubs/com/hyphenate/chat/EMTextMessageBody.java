package com.hyphenate.chat;

/**
 * Stand-in for the IM SDK (not served), written from this app's calls: the text of a message
 * (EMMessage.getBody()).
 */
public class EMTextMessageBody {

    private final String message;

    EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
