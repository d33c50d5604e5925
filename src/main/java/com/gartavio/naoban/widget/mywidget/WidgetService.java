/*
 * Runs as a foreground service that keeps the home-screen widget's data current. Each start fires
 * three server queries, for schedules, tasks with status doing, and notices. onSucceed dispatches
 * the replies by request code, stores them through SharedPreferencesManager and broadcasts widget
 * update actions. A handler loop also broadcasts a refresh action every five seconds while the
 * screen is on, and ScreenReceiver toggles that flag. The foreground notification is rebuilt from
 * the stored counts after every successful reply.
 */
package com.gartavio.naoban.widget.mywidget;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.MainActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.NoticeMessageBean;
import com.gartavio.naoban.bean.PagerDataBean;
import com.gartavio.naoban.bean.ScheduleInfoBean;
import com.gartavio.naoban.bean.TaskInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.nohttp.HttpListener;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WidgetService extends Service implements HttpListener<BaseResultBean> {

    /**
     * Request codes passed to CallServer and handed back as what in onSucceed, which switches on
     * them.
     */
    private static final int QUERY_SCHEDULE_LIST = 1;
    private static final int QUERY_TASK_LIST_WHAT = 2;
    private static final int QUERY_NOTICE_MESSAGE_WHAT = 3;




    /**
     * Read by the five-second loop, written by ScreenReceiver and cleared in onDestroy.
     */
    private boolean refresh = true;
    private ScreenReceiver screenReceiver;
    private MyWidgetProvider widgetProvider = new MyWidgetProvider();
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (refresh){
                sendBroadcast(new Intent("com.gartavio.action.widget.refresh"));
            }
            // Re-posts itself whether or not refresh is set, so the loop keeps ticking while the
            // screen is off; only removeCallbacks in onDestroy ends it.
            handler.postDelayed(this,1000*5);// 每隔五秒请求一次小部件刷新
        }
    };

    public WidgetService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiver = new ScreenReceiver();
        // Both receivers registered here are unregistered in onDestroy, and the pair must stay
        // matched: Android throws IllegalArgumentException when unregistering a receiver that was
        // never registered.
        registerReceiver(screenReceiver, intentFilter);
        // 小部件的广播是隐式的，清单里的接收器收不到（targetSdk 26 起），服务运行时在这里注册
        registerReceiver(widgetProvider, MyWidgetProvider.filter());

        showForegroundNotify();
        // The first tick comes five seconds after creation, then every five seconds.
        handler.postDelayed(runnable,1000*5);
    }

    private void showForegroundNotify() {
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(WidgetService.this, 0, new Intent(WidgetService.this, MainActivity.class), 0);
        Notification notification = new Notification.Builder(WidgetService.this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("脑伴服务")
                .setContentText("未读通知" + SharedPreferencesManager.getInstance().getUnreadNoticeCount() + "，今日任务" + SharedPreferencesManager.getInstance().getTasks().size() + "，" + "日程" + SharedPreferencesManager.getInstance().getSchedules().size())
                .setContentIntent(pendingIntent).getNotification();
        // The same id 2 is used each time, so later calls replace the shown notification instead
        // of adding another. Its text reads the counts stored by the update methods.
        startForeground(2, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.e("restart service");

        // Runs on every startService call and after a sticky restart, so each start re-queries all
        // three lists; the results arrive later in onSucceed.
        queryScheduleList(false);
        queryUnFinishList(false);
        queryAddFriendMessageList(false);

        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private RestRequest<BaseResultBean> queryTaskListRequest;
    private RestRequest<BaseResultBean> queryScheduleListRequest;
    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        // Only code 0 stores data; any other code skips the switch but still refreshes the
        // notification below.
        if (response.get().getCode() == 0) {
            switch (what) {
                case QUERY_SCHEDULE_LIST:
                    PagerDataBean<ScheduleInfoBean> schedulePager = JSON.parseObject(response.get().getData(), PagerDataBean.class);
                    // The list is written back to JSON text and parsed again as a typed array, so
                    // each element becomes a ScheduleInfoBean.
                    List<ScheduleInfoBean> list = Arrays.asList(JSON.parseObject(schedulePager.getList().toString(), ScheduleInfoBean[].class));
                    updateWidgetSchedules(list);
                    break;

                case QUERY_TASK_LIST_WHAT:
                    PagerDataBean taskPager = JSON.parseObject(response.get().getData(), PagerDataBean.class);
                    List<TaskInfoBean> tasks = Arrays.asList(JSON.parseObject(taskPager.getList().toString(), TaskInfoBean[].class));
                    updateWidgetTask(tasks);
                    break;

                case QUERY_NOTICE_MESSAGE_WHAT:
                    PagerDataBean<NoticeMessageBean> noticePager = JSON.parseObject(response.get().getData(), PagerDataBean.class);
                    // Only the page's total is used, as the unread notice count; the entries
                    // themselves are not stored.
                    SharedPreferencesManager.getInstance().setUnreadNoticeCount(noticePager.getTotal());
                    sendBroadcast(new Intent("com.gartavio.action.widget.msg_count_update"));
                    break;
            }
        }

        showForegroundNotify();
    }

    private void updateWidgetTask(List<TaskInfoBean> tasks) {
        // Each task becomes one id:title:content string, so id 7, title Buy and content milk give
        // 7:Buy:milk. The HashSet drops exact duplicates and keeps no order.
        Set<String> taskSet = new HashSet<>();

        for (TaskInfoBean task : tasks) {
            StringBuffer sb = new StringBuffer();
            sb.append(task.getId()).append(":").append(task.getTitle()).append(":").append(task.getContent());
            taskSet.add(sb.toString());
        }

        SharedPreferencesManager.getInstance().setTasks(taskSet);
        Logger.e("taskSet size = " + taskSet.size());
        // Broadcast only after the set is stored, so anything reacting to content_update reads the
        // new values.
        sendBroadcast(new Intent("com.gartavio.action.widget.content_update"));

    }

    private void updateWidgetSchedules(List<ScheduleInfoBean> list) {
        // Same id:title:content encoding as updateWidgetTask, and both send the same
        // content_update action.
        Set<String> schedules = new HashSet<>();

        for (ScheduleInfoBean s : list) {
            StringBuffer sb = new StringBuffer();
            sb.append(s.getId()).append(":").append(s.getTitle()).append(":").append(s.getContent());
            schedules.add(sb.toString());
        }

        SharedPreferencesManager.getInstance().setSchedules(schedules);
        Logger.e("schedules size = " + schedules.size());
        sendBroadcast(new Intent("com.gartavio.action.widget.content_update"));
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // Failures are only logged; the stored lists and the notification keep their previous
        // values until the next successful reply.
        Logger.e(exception);
    }


    private void queryUnFinishList(boolean showDialog) {
        // Each call builds a new request and overwrites this field; the user id and credential
        // come from SharedPreferencesManager.
        queryTaskListRequest = new BaseJsonRequest(URL.URL_GET_QUERY_TASK_LIST);
        queryTaskListRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryTaskListRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        queryTaskListRequest.add("page", -1);
        queryTaskListRequest.add("status", "doing");
        queryTaskListRequest.add("mine", 2);
        CallServer.getRequestInstance().add(this, QUERY_TASK_LIST_WHAT, queryTaskListRequest, this, false, showDialog);
    }

    private void queryScheduleList(boolean showDialog) {
        queryScheduleListRequest = new BaseJsonRequest(URL.URL_GET_SCHEDULE_LIST);
        queryScheduleListRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryScheduleListRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        queryScheduleListRequest.add("lifecycle", "enable");
        CallServer.getRequestInstance().add(this, QUERY_SCHEDULE_LIST, queryScheduleListRequest, this, false, showDialog);
    }


    /**
     * 查询添加好友消息
     */
    private void queryAddFriendMessageList(boolean showDialog) {
        Request<BaseResultBean> urlRequest = new BaseJsonRequest(URL.URL_GET_QUERY_NOTICE_MESSAGE);
        urlRequest.add("user", SharedPreferencesManager.getInstance().getId());
        urlRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        // Only the first page is requested; onSucceed uses its total field for the count.
        urlRequest.add("page", 1);
        CallServer.getRequestInstance().add(this, QUERY_NOTICE_MESSAGE_WHAT, urlRequest, this, true, showDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        refresh = false;
        unregisterReceiver(screenReceiver);
        unregisterReceiver(widgetProvider);
        // Without this the runnable would keep re-posting itself after the service is gone;
        // clearing refresh above also stops its broadcasts.
        handler.removeCallbacks(runnable);
    }

    public class ScreenReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String ac = intent.getAction();
            // Screen off pauses the refresh broadcasts, and screen on resumes them from the next
            // tick.
            if (ac.equals(Intent.ACTION_SCREEN_OFF)){
                refresh = false;
            } else if (ac.equals(Intent.ACTION_SCREEN_ON)){
                refresh = true;
            } else if (ac.equals("com.gartavio.action.widget.content_update")){
                showForegroundNotify();
            }

        }
    }
}
