/*
 * Broadcast receiver that handles only the action com.gartavio.naoban.im.receivedMsg: it reads the
 * targetAccount and content extras and passes them to the callback set through setCallback. Unlike
 * SendMsgReceiver, it puts no type code in front of the two values, and setCallback must be called
 * before a matching broadcast arrives.
 */
package com.gartavio.naoban.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartavio.naoban.listener.BaseCallBack;

public class ReceivedMsgReceiver extends BroadcastReceiver {
    private BaseCallBack callback;
    public static final String SEND_MSG_RECEIVER_ACTION="com.gartavio.naoban.im.receivedMsg";

    @Override
    public void onReceive(Context context, Intent intent){
        if(SEND_MSG_RECEIVER_ACTION.equals(intent.getAction())){
            String targetAccount=intent.getStringExtra("targetAccount");
            String content=intent.getStringExtra("content");
            callback.callBack(targetAccount,content);
        }

    }

    public BaseCallBack getCallback() {
        return callback;
    }

    public void setCallback(BaseCallBack callback) {
        this.callback = callback;
    }
}
