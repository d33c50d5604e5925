/*
 * Background service that keeps the chat connection open for the signed-in account. onStartCommand
 * reads the account id and group ids from preferences, initialises the mosquitto client and
 * registers SendMsgReceiver; onConnected then subscribes to the peer topic and to each group
 * topic. Incoming payloads reach onMessage, where they are parsed as MessageBean JSON, checked
 * against the previous message, broadcast inside the app, and saved to file and, for private chat,
 * to the database. Outgoing requests arrive as broadcasts, pass through SendMsgReceiver to
 * callBack, and are either sent or turned into new group subscriptions. groupSet is shared by
 * onConnected, listenGroup and onDestroy.
 */
package com.gartavio.naoban.im;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.db.DatabaseHelper;
import com.gartavio.naoban.im.bean.BaseMessage;
import com.gartavio.naoban.im.bean.MessageBean;
import com.gartavio.naoban.listener.BaseCallBack;
import com.gartavio.naoban.utils.core.FileUtils;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.example.mqtt.mosquitto;
import com.example.mqtt.mosquittoListener;
import com.yolanda.nohttp.Logger;

import java.util.Set;

public class MsgService extends Service implements mosquittoListener,BaseCallBack {
    private SendMsgReceiver sendMsgReceiver;
    private mosquitto mos;
    private String account="";
    private BaseCallBack callBack;
    /**
     * Holds the last accepted message; onMessage drops a message equal to it, so only immediate
     * repeats are filtered out.
     */
    private MessageBean lastMsg;
    String time;
    /**
     * Group ids from preferences, null until onStartCommand runs; each id maps to the topic
     * naoban/<id>/group.
     */
    Set<String> groupSet = null;

    public MsgService() {}

    @Override
    public void onCreate() {
        super.onCreate();
        mos = new mosquitto();
        // Static handle that MsgServiceBroad uses to stop the running service from a broadcast.
        instance=this;
    }

    @Override
    public int onStartCommand(Intent intent,int flags, int startId){
        // onDestroy sets mos to null, so the client is rebuilt here if needed.
        if (mos == null) {
            mos = new mosquitto();
        }
        // Account and groups are reread on every start command, so a changed login or group list
        // takes effect when the service is started again.
        account = SharedPreferencesManager.getInstance().getId();
        groupSet = SharedPreferencesManager.getInstance().getGroupIds();
        registerIMListener(account);
        return super.onStartCommand(intent, flags, startId);
    }

     private void registerIMListener(String account){
        // With an empty account the client is not initialised, but the send receiver is still
        // registered below.
        if (TextUtils.isEmpty(account)) {
            Log.e(ChatConstant.CHAT_TAG, "聊天功能初始化失败！初始化账户名为空！");
        } else {
            // The client id has the form naoban-<account>-android; for example, account 42 gives
            // naoban-42-android.
            mos.init(ChatConstant.IM_HEADER + "-" + account + "-" + ChatConstant.PLATFORM, this);
            Log.e(ChatConstant.CHAT_TAG, "聊天功能初始化成功！");
        }
        registerSendMsgReceiver();  //监听自定义广播 -- 发送消息
     }

    private void registerSendMsgReceiver() {
        if (sendMsgReceiver == null) {
            sendMsgReceiver = new SendMsgReceiver();
        }
        // The callback is set before registration, so the very first broadcast already reaches
        // callBack.
        sendMsgReceiver.setCallback(this);
        IntentFilter orderfilter = new IntentFilter(SendMsgReceiver.SEND_MSG_RECEIVER_ACTION);
        orderfilter.addAction(SendMsgReceiver.LISTEN_GROUP_ACTION);
        // API 33 and up takes an explicit not-exported flag; older versions rely on the app's
        // .permission.CHAT permission to limit who may send these broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(sendMsgReceiver, orderfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sendMsgReceiver, orderfilter, getPackageName() + ".permission.CHAT", null);
        }
    }



    public void send(final String account, final String str) {
        // callBack is reached from onReceive, which runs on the main thread, so the send runs on a
        // new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mos.send(account, str);
                Logger.e( str);
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onConnected() {
        // Subscriptions are made on every connect; for example, account 42 with groups {7} listens
        // on naoban/42/peer and naoban/7/group.
        mos.listen("naoban/"+account+"/peer");
        if (groupSet != null) {
            for (String group : groupSet) {
                mos.listen("naoban/"+group+"/group");
            }
        }else{
            Log.e(ChatConstant.CHAT_TAG,"群列表为空！");
        }
    }

    @Override
    public void onDisconnected() {
        if(mos!=null){
            mos.deinit();
        }
        Log.e(ChatConstant.CHAT_TAG,"im :onDisconnected");
    }


    @Override
    public void onMessage(String topic, byte[] data, int qos) {

        // The payload is decoded with the platform default charset.
        String message = new String(data);
        Log.e(ChatConstant.CHAT_TAG,"onMessage"+message);
        MessageBean msg = JSON.parseObject(message, MessageBean.class);
        // The message is accepted only if it differs from the previous one; for types without im
        // the comparison goes through BaseMessage. A repeat returns before any broadcast or
        // storage.
        if ((lastMsg == null) || (msg.getType().contains("im")? !msg.equals(lastMsg): !msg.equals((BaseMessage) lastMsg))) {
            lastMsg = msg;
        }else {
            return;
        }

        // && binds before ||, so the message is broadcast when someone else sent it, or when its
        // type is neither im_group: nor im:. Your own im: echo is therefore not broadcast, but
        // your own enjoygroup message is.
        if (!SharedPreferencesManager.getInstance().getId().equals(msg.getSenderId()) || !msg.getType().contains("im_group:") && !msg.getType().contains("im:")) {
            Intent intent = new Intent("com.gartavio.naoban.msgBrodCastReceiver");
            intent.setPackage(getPackageName());
            intent.putExtra("data",msg);
            sendBroadcast(intent);
        }
        // im_group: is tested before im:, so a type containing both is handled as group chat.
        if (msg.getType().contains("im_group:")) {
            // Your own group messages come back on the group topic; they are neither saved nor
            // listed.
            if (SharedPreferencesManager.getInstance().getId().equals(msg.getSenderId())) {
                return;
            }
            // The group history key is GROUP plus the group id; for example, receiver id 7 gives
            // group7.
            FileUtils.saveMsg(getApplicationContext(),SharedPreferencesManager.getInstance().getId(),ChatConstant.GROUP+msg.getReceiverId(),message);  //存储所有消息成json到文件
            updateMsgList(msg);
        }
        else if (msg.getType().contains("im:")) {
            // Private history is keyed by the sender id and is also written to the message table.
            FileUtils.saveMsg(getApplicationContext(),SharedPreferencesManager.getInstance().getId(),msg.getSenderId(),message);
            saveMsgDB(msg);
             updateMsgList(msg);
        }else if(msg.getType().equals("enjoygroup")){
                Intent intent = new Intent(SendMsgReceiver.LISTEN_GROUP_ACTION);
                intent.setPackage(getPackageName());
                intent.putExtra("groupId",msg.getContent());
                sendBroadcast(intent);
        }
    }
    //存储信息到数据库，主要是好友消息
    private static void saveMsgDB(MessageBean msg) {
        // Opens its own helper on each call and closes everything at the end; mid is left out, so
        // SQLite assigns the row id.
        DatabaseHelper dbh = new DatabaseHelper(BaseApplication.getInstance());
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.MESSAGE_FROM, msg.getSenderId());
        cv.put(DatabaseHelper.MESSAGE_TO, msg.getReceiverId());
        cv.put(DatabaseHelper.MESSAGE_TIME, msg.getTime());
        cv.put(DatabaseHelper.MESSAGE_CONTENT, msg.getContent());

        db.insert(DatabaseHelper.TABLE_MESSAGE, null, cv);
        // Cleared so the same values object holds only the changed user columns for the update
        // below.
        cv.clear();
        String sel = "select * from " +
                DatabaseHelper.TABLE_USER + " where " +
                DatabaseHelper.USER_UID + " = ?";
        Cursor cursor = db.rawQuery(sel, new String[]{msg.getSenderId()});
        // Only an existing user row is refreshed; a sender with no row is not added.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            // TextUtils.equals treats two nulls as equal, so a name that stays null causes no
            // update.
            if (!TextUtils.equals(cursor.getString(cursor.getColumnIndex(DatabaseHelper.USER_NAME)), msg.getSenderUserName())) {
                cv.put(DatabaseHelper.USER_NAME, msg.getSenderUserName());
            }
            if (!TextUtils.equals(cursor.getString(cursor.getColumnIndex(DatabaseHelper.USER_PORTRAIT)), msg.getSenderPortrait())) {
                cv.put(DatabaseHelper.USER_PORTRAIT, msg.getSenderPortrait());
            }
            if (!TextUtils.equals(cursor.getString(cursor.getColumnIndex(DatabaseHelper.USER_REAL_NAME)), msg.getSenderRealName())) {
                cv.put(DatabaseHelper.USER_REAL_NAME, msg.getSenderRealName());
            }
            // For example, with stored username a and incoming username b, and portrait and real
            // name unchanged, one column is put and only username is updated.
            if (cv.size() > 0) {
                db.update(DatabaseHelper.TABLE_USER, cv, DatabaseHelper.USER_UID + " = ?", new String[]{msg.getSenderId()});
            }
        }
        cursor.close();
        db.close();
        dbh.close();
    }

    private void updateMsgList(MessageBean msg){

        // Sent to ChatActivity's receiver action, with the bean carried in the extra im_msg.
        Intent intent = new Intent(ChatActivity.UpdateIMReceiver.UPDATE_IM_MESSAGE);
        intent.setPackage(getPackageName());
        intent.putExtra("im_msg", msg);
        sendBroadcast(intent);

    }

    @Override
    public void onError(int errorType) {
        Log.e(ChatConstant.CHAT_TAG,"im error code :" +errorType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(ChatConstant.CHAT_TAG,"onDestroy");
        unregisterReceiver(sendMsgReceiver);
        if (mos != null) {
            // The client is copied into a local so the thread still holds it after mos is set to
            // null below; unsubscribing and deinit run off the main thread.
            final mosquitto _mos = mos;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    _mos.unlisten("naoban/"+account+"/peer");
                    if (groupSet != null) {
                        for (String group : groupSet) {
                            _mos.unlisten("naoban/"+group+"/group");
                        }
                    }
                    _mos.deinit();
                }
            }).start();
        }
        mos=null;
    }

    /**
     * 主要为广播和MQTT的回调设置的回调函数。  参数1为回调类型，MQTT.send()-3333   im.listen_group-3334
     * 之后分支执行的方法
     */
    @Override
    public void callBack(Object... data) {
        // data[0] may be an Integer or its string form, and toString plus parseInt accepts both.
        // For example, code 3333 sends data[2] to account data[1]; unknown codes are ignored.
        switch (Integer.parseInt(data[0].toString())) {
            case SendMsgReceiver.SEND_MSG:
                //发送消息
                send(data[1].toString(),data[2].toString());
                break;
            case SendMsgReceiver.ADD_GROUP_LISTEN:
                //加入群
                listenGroup(data[1].toString());
                break;
        }
    }

    public void listenGroup(String groupId) {
        // Duplicate ids are ignored. A new id is saved to preferences and subscribed at once if
        // the client exists, and onConnected subscribes to it again after a reconnect.
        if(!groupSet.contains(groupId)){
            groupSet.add(groupId);
            SharedPreferencesManager.getInstance().setGroupIds(groupSet);
            if(mos!=null){
                mos.listen("naoban/"+groupId+"/group");
            }
        }

    }

    /**
     * Stops the running instance when it receives CLOSED_MSG_SERVICE, and does nothing if no
     * instance has been created.
     */
    public static class MsgServiceBroad extends BroadcastReceiver {
        public static final String CLOSED_MSG_SERVICE = "com.gartavio.naoban.closed_msg_service";
        @Override
        public void onReceive(Context context, Intent intent){
            if (intent.getAction().equals(CLOSED_MSG_SERVICE)&&instance!=null){
                instance.stopSelf();
            }
        }
    }
    private static MsgService instance;
}
