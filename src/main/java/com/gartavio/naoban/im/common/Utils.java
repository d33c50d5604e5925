/*
 * Builds and posts Android status-bar notifications. The general overload picks a title and text
 * from the message type, and for task and chat types it retargets the intent to the task detail or
 * chat screen. It wraps the intent in a PendingIntent keyed by a clock-derived id, builds the
 * notification through createNotify, and posts it under that same id. Every posting call
 * overwrites the shared static notificationId. Because of this, each notification gets its own
 * slot rather than replacing the previous one.
 */
package com.gartavio.naoban.im.common;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.workspace.task.TaskInfoActivity;
import com.gartavio.naoban.bean.MemberBean;
import com.gartavio.naoban.im.ChatActivity;
import com.gartavio.naoban.im.bean.BaseMessage;
import com.gartavio.naoban.im.bean.MessageBean;

import java.util.ArrayList;

public class Utils {

    /**
     * Holds the id of the most recent notification. Each posting call reassigns it from the clock,
     * so the initial value of 1 is never passed to notify. Two calls in the same millisecond would
     * share an id, and the second would replace the first.
     */
    private static int notificationId = 1;

    //显示通知栏
    public static void showNotifi(Context context, Class<? extends Activity> clazz) {
        Intent intent;
        if (clazz == null) {
            intent = new Intent();
        } else {
            intent = new Intent(context, clazz);
        }
        // The int cast keeps only the low 32 bits of the millisecond clock, so the value can be
        // negative. The same number serves as both the PendingIntent request code and the
        // notification id.
        notificationId = (int) System.currentTimeMillis();
        // A distinct request code yields a distinct PendingIntent, so an earlier notification's
        // tap target is not overwritten. Flags of 0 add no one-shot or update behaviour.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, 0);
        // Title and text are fixed here. The message type is not consulted, unlike in the
        // four-argument overload.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_notify)
                .setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap())
                .setTicker("TickerText:您有新短消息，请注意查收！")
                .setContentTitle("Notification Title")
                .setContentText("This is the notification message")
                .setContentIntent(contentIntent)
                .setNumber(1).getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL; //点击后删除状态栏图标，false为不删除
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 通过通知管理器来发起通知。如果id不同，则每次在状态栏增加一个提示
        manager.notify(notificationId, notification);
    }

    //显示通知栏
    public static void showNotifi(Context context, Class<? extends Activity> clazz, BaseMessage baseMessage) {
        // Passes notifyVoice as false, so notifications posted through this overload only vibrate.
        showNotifi(context, clazz, baseMessage, false);
    }

    //显示通知栏
    public static void showNotifi(Context context, Class<? extends Activity> clazz, BaseMessage baseMessage, boolean notifyVoice) {
        // With a null clazz the intent has no component. Only task types (via updateIntent) and
        // chat types (via chatIntent) later give it a target class.
        Intent intent;
        if (clazz == null) {
            intent = new Intent();
        } else {
            intent = new Intent(context, clazz);
        }
        String title = null;
        String content = null;
        boolean isShowInform = false;
        // A switch on a String throws NullPointerException when getType() returns null.
        switch (baseMessage.getType()) {
            case "invite":
                title = "好友申请";
                content = "您有个添加好友的申请！";
                break;
            case "accept":
                title = "好友添加成功";
                content = "您成功添加了一个好友！";
                break;
            case "requestticket":
                title = "工作券修改申请";
                content = "您有个新的任务工作券修改申请！";
                // Every task-related type shares this step: the tap opens TaskInfoActivity for the
                // task whose id is carried in the message content.
                updateIntent(context, intent, baseMessage);
                break;
            case "requestfinish":
                title = "任务验收申请";
                content = "您有个新的任务验收申请！";
                updateIntent(context, intent, baseMessage);
                break;
            case "requeststatus":
                title = "任务状态修改申请";
                content = "您有个新的任务状态修改申请！";
                updateIntent(context, intent, baseMessage);
                break;
            case "agreeticket":
                title = "工作券已修改";
                content = "您有个新的任务工作券已经修改！";
                updateIntent(context, intent, baseMessage);
                break;
            case "agreefinish":
                title = "任务验收成功";
                content = "您有个任务验收成功！";
                updateIntent(context, intent, baseMessage);
                break;
            case "agreestatus":
                title = "任务状态更新";
                content = "您有个任务状态已经更新！";
                updateIntent(context, intent, baseMessage);
                break;
            case "assignedtask":
                title = "新任务";
                content = "您有个新任务！";
                updateIntent(context, intent, baseMessage);
                break;
            case "taskquota":
                title = "新任务评价";
                content = "您有个新的任务评价！";
                updateIntent(context, intent, baseMessage);
                break;
            // Only the schedule and task alarm types set isShowInform, which makes createNotify
            // add FLAG_INSISTENT.
            case "schedulealarm":
                title = "新日程提醒";
                content = "您有个新的日程提醒！";
                isShowInform = true;
                break;
            case "taskalarm":
                title = "任务提醒";
                content = "您有个任务提醒！";
                isShowInform = true;
                break;
            case "enjoygroup":
                title = "新入群提醒";
                content = "您成功加入了一个新群！";
                break;
            default:
                // This is a substring test, so any unlisted type with those two letters anywhere
                // in it takes the chat path. Such a message must actually be a MessageBean, or the
                // cast throws ClassCastException.
                if (baseMessage.getType().contains("im")) {
                    title = "聊天消息";
                    content = "您有个新的聊天消息！";
                    chatIntent(context, intent, (MessageBean) baseMessage);
                } else {
                    title = "新消息";
                    content = "您有个新的消息！";
                }
                break;
        }
        // Math.abs keeps the id non-negative for every value except Integer.MIN_VALUE, whose
        // absolute value is itself.
        notificationId = Math.abs((int) System.currentTimeMillis());
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once, so a second tap cannot reopen
        // the screen.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        Notification notification = createNotify(context, contentIntent, title, content, notifyVoice, isShowInform);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 通过通知管理器来发起通知。如果id不同，则每次在状态栏增加一个提示
        manager.notify(notificationId, notification);
    }

    /**
     * The message content must be a plain decimal integer. For example, "42" puts taskId 42 in the
     * extras, while a non-numeric or null content makes parseInt throw before anything is posted.
     */
    private static void updateIntent(Context context, Intent intent, BaseMessage baseMessage) {
        intent.setClass(context, TaskInfoActivity.class);
        intent.putExtra("taskId", Integer.parseInt(baseMessage.getContent()));
    }

    /**
     * 聊天消息打开它的聊天，附带 ChatActivity 要的 extra：群聊是群 id 和群名（成员列表为空），单聊是发送人
     */
    private static void chatIntent(Context context, Intent intent, MessageBean msg) {
        intent.setClass(context, ChatActivity.class);
        // Group detection is also a substring test on the type. In the group case, receiverId and
        // receiverName come from the message's receiver fields, not its sender.
        if (msg.getType().contains("group")) {
            intent.putExtra("receiverId", msg.getReceiverId());
            intent.putExtra("receiverName", msg.getReceiverName());
            intent.putParcelableArrayListExtra("members", new ArrayList<MemberBean>());
        } else {
            intent.putExtra("receiver", msg.getSenderUserName());
            intent.putExtra("receiverPortrait", msg.getSenderPortrait());
            intent.putExtra("receiverId", msg.getSenderId());
            // The display name falls back to the username when the real name is null or empty.
            intent.putExtra("receiverName", TextUtils.isEmpty(msg.getSenderRealName()) ? msg.getSenderUserName() : msg.getSenderRealName());
        }
    }

    /**
     * Auto-cancel, the indicator light and vibration are always set. Insistent repetition and the
     * default sound are added only when their flags are true.
     */
    private static Notification createNotify(Context context, PendingIntent contentIntent, String title, String content, boolean notifyVoice, boolean isShowInform) {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.logo)
                .setTicker("您有脑伴的新消息，请注意查看！")
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .getNotification();
        //点击后删除状态栏图标，false为不删除
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        //显示指示灯
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        //提醒类通知持续提示，直到用户处理
        if (isShowInform) {
            // With FLAG_INSISTENT the notification's sound keeps repeating until the notification
            // is cancelled or the notification shade is opened.
            notification.flags |= Notification.FLAG_INSISTENT;
        }
        //需要时播放提示音
        if (notifyVoice) {
            // When notifyVoice is false no sound default is set, so the notification arrives with
            // vibration only.
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        //通知来的时候震动
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        return notification;
    }

    /**
     * Builds the same notification as the six-argument version, except that FLAG_SHOW_LIGHTS is
     * not set.
     */
    private static Notification createNotify(Context context, PendingIntent contentIntent, String title, String content, boolean notifyVoice, boolean isShowInform, boolean canDisturb) {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.logo)
                .setTicker("您有脑伴的新消息，请注意查看！")
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .getNotification();
        //点击后删除状态栏图标，false为不删除
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (isShowInform) {
            notification.flags |= Notification.FLAG_INSISTENT;
        }
        //需要时播放提示音
        if (notifyVoice) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        //通知来的时候震动
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        return notification;
    }
}
