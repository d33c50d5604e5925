/*
 * Shared string constants. MsgService builds its client id from IM_HEADER and PLATFORM, prefixes
 * group chat file keys with GROUP, and logs under CHAT_TAG.
 */
package com.gartavio.naoban.im;

public class ChatConstant {
    public static final String IM_SERVICE_ACTION= "com.gartavio.im.chat";
    public final static String ACCOUNT_HEADER = "-inbox";
    public final static String IM_HEADER = "naoban";
    public static final String PLATFORM = "android";
    public static final String SINGLE = "peer";
    public static final String GROUP = "group";
    public static final String CHAT_TAG = "chat_log_tag";
    public static final String USER_TAG = "userAccount";
    public static final String RECIEVER_TAG = "account";


}
