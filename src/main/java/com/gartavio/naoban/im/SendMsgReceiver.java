/*
 * Turns two in-app broadcast actions into calls on one BaseCallBack, with a type code as the first
 * argument. The send action forwards SEND_MSG with targetAccount and content, and the group action
 * forwards ADD_GROUP_LISTEN with groupId. MsgService registers it for both actions and sets itself
 * as the callback.
 */
package com.gartavio.naoban.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartavio.naoban.listener.BaseCallBack;

public class SendMsgReceiver extends BroadcastReceiver {

    /**
     * These codes travel as the first varargs value; MsgService.callBack parses them back with
     * Integer.parseInt.
     */
    public static final int SEND_MSG = 3333;
    public static final int ADD_GROUP_LISTEN = 3334;
    public static final String SEND_MSG_RECEIVER_ACTION="com.gartavio.naoban.im.sendMsg";
    public static final String LISTEN_GROUP_ACTION="com.gartavio.naoban.im.listen_group";
    private BaseCallBack callback;

    @Override
    public void onReceive(Context context, Intent intent){
        if(SEND_MSG_RECEIVER_ACTION.equals(intent.getAction())){
            String targetAccount=intent.getStringExtra("targetAccount");
            String content=intent.getStringExtra("content");
            callback.callBack(SEND_MSG,targetAccount,content);
        }else if(LISTEN_GROUP_ACTION.equals(intent.getAction())){
            String groupId=intent.getStringExtra("groupId");
            callback.callBack(ADD_GROUP_LISTEN,groupId);
        }

    }

    public BaseCallBack getCallback() {
        return callback;
    }

    public void setCallback(BaseCallBack callback) {
        this.callback = callback;
    }
}
