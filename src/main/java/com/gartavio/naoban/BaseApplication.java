/*
 * Process-wide application object. At startup it stores itself as the static instance, initialises
 * the chat client and turns every received message batch into a ReceiveMesEvent on the default
 * EventBus. Screens add and remove themselves in a static list. logout clears saved login data,
 * broadcasts the message-service close action to this package, logs out of the chat client and
 * finishes every listed screen.
 */
package com.gartavio.naoban;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.gartavio.naoban.event.ReceiveMesEvent;
import com.gartavio.naoban.im.MsgService;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用：初始化即时通讯，记录打开的界面，退出登录
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;
    private static List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        activities.clear();
        EMClient.getInstance().init(this);
        // 新消息：通知主界面刷新未读数和会话列表
        EMClient.getInstance().chatManager().addMessageListener(new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                EventBus.getDefault().post(new ReceiveMesEvent());
            }
        });
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 退出登录：清除保存的登录信息，停止消息服务，退出即时通讯，关闭打开的界面
     */
    public void logout() {
        SharedPreferencesManager.getInstance().clear();
        Intent intent = new Intent(MsgService.MsgServiceBroad.CLOSED_MSG_SERVICE);
        // setPackage limits the broadcast to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        EMClient.getInstance().logout(true, null);
        // Iterates over a copy because a finishing screen may call removeActivity, which would
        // change the list during the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
