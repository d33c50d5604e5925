/*
 * Shows the details of one schedule, passed in as the "scheduleInfoBean" Parcelable extra, and
 * lets the user delete it. The right title button calls deleteSchedule, which posts the schedule's
 * id with type "schedule" to the server. On code 0, onSucceed removes the matching entry from the
 * stored widget set, broadcasts an update, returns RESULT_OK and closes. The bean read in onCreate
 * is shared by the display, the request and the widget update.
 */
package com.gartavio.naoban.activity.workspace.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ScheduleInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.util.HashSet;
import java.util.Set;

/**
 * 日程详情
 */

public class ScheduleInfoActivity extends BaseActivity {
    /**
     * Kept so that onDestroy can cancel a delete still in flight.
     */
    private RestRequest<BaseResultBean> removeScheduleRequest;

    /**
     * Status strings; neither is read within this class.
     */
    public class ScheduleState {
        public static final String UNFINISH = "enable";
        public static final String FINISH = "disenable";
    }

    /**
     * Repeat modes, the same strings AddScheduleActivity sends as "loop".
     */
    public class ScheduleLoop {
        public static final String NONE = "none";
        public static final String DAY = "day";
        public static final String WEEK = "week";
        public static final String MONTH = "month";
        public static final String YEAR = "year";
    }

    private Button btn_in_scheduleInfoActivity_of_back;
    private Button btn_in_scheduleInfoActivity_of_submit;
    private int deleteId;
    /**
     * Sent as the "type" parameter of the remove request, next to the schedule's id.
     */
    private String type = "schedule";
    private TextView tv_in_scheduleInfoActivity_of_title;
    private TextView tv_in_scheduleInfoActivity_title;
    private TextView tv_in_scheduleInfoActivity_of_startTime;
    private TextView tv_in_scheduleInfoActivity_of_content;
    private TextView tv_in_scheduleInfoActivity_of_author;
    private TextView tv_in_scheduleInfoActivity_of_alarm;
    /**
     * Set only when the extra is present; the delete and the widget update read its id, title and
     * content.
     */
    private ScheduleInfoBean scheduleInfoBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_info);
        btn_in_scheduleInfoActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_scheduleInfoActivity_of_submit = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_scheduleInfoActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        tv_in_scheduleInfoActivity_title = (TextView) findViewById(R.id.tv_in_scheduleInfoActivity_title);
        tv_in_scheduleInfoActivity_of_startTime = (TextView) findViewById(R.id.tv_in_scheduleInfoActivity_of_startTime);
        tv_in_scheduleInfoActivity_of_content = (TextView) findViewById(R.id.tv_in_scheduleInfoActivity_of_content);
        tv_in_scheduleInfoActivity_of_author = (TextView) findViewById(R.id.tv_in_scheduleInfoActivity_of_author);
        tv_in_scheduleInfoActivity_of_alarm = (TextView) findViewById(R.id.tv_in_scheduleInfoActivity_of_alarm);
        tv_in_scheduleInfoActivity_of_title.setText("日程详情");
        btn_in_scheduleInfoActivity_of_back.setOnClickListener(this);
        btn_in_scheduleInfoActivity_of_submit.setOnClickListener(this);
        btn_in_scheduleInfoActivity_of_submit.setPadding(0, 0, 0, 0);
        btn_in_scheduleInfoActivity_of_submit.setVisibility(View.VISIBLE);
        btn_in_scheduleInfoActivity_of_submit.setText("删除");
        //获取传递过来的参数数据
        if (getIntent().hasExtra("scheduleInfoBean")) {
            scheduleInfoBean = getIntent().getParcelableExtra("scheduleInfoBean");
            tv_in_scheduleInfoActivity_title.setText(scheduleInfoBean.getTitle());
            tv_in_scheduleInfoActivity_of_startTime.setText(scheduleInfoBean.getStarttime());
            tv_in_scheduleInfoActivity_of_content.setText(scheduleInfoBean.getContent());
            tv_in_scheduleInfoActivity_of_author.setText(scheduleInfoBean.getAuthor_name());
            // Same rendering as the add screen: "none" shows 无, and a number n shows 提前n分钟提醒.
            tv_in_scheduleInfoActivity_of_alarm.setText("none".equals(scheduleInfoBean.getAlarm()) ? "无" : "提前" + scheduleInfoBean.getAlarm() + "分钟提醒");
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                // Each tap builds a new request, replacing the one held for cancellation.
                deleteSchedule();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // Only code 0 counts as success; otherwise the screen stays open.
        if (response.get().getCode() == 0) {
            Toast.show(response.get().getInfo());
            updateWidget(scheduleInfoBean);
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 删除日程之后，需要更新首页部件上的日程显示内容
     *
     * @param scheduleInfoBean
     */
    private void updateWidget(ScheduleInfoBean scheduleInfoBean) {
        // Rebuilds the id:title:content string that AddScheduleActivity stored, e.g.
        // "12:Meeting:Room 3"; an entry is removed only when all three parts render identically.
        StringBuffer stringBuilder = new StringBuffer();
        stringBuilder.append(scheduleInfoBean.getId()).append(":").append(scheduleInfoBean.getTitle()).append(":").append(scheduleInfoBean.getContent());
        Set<String> schedules = new HashSet<>(SharedPreferencesManager.getInstance().getSchedules());
        // The loop stops right after removing, because going on iterating a HashSet after remove
        // would throw ConcurrentModificationException; if no entry matches, the set is written
        // back unchanged.
        for (String info : schedules) {
            if (info.equals(stringBuilder.toString())) {
                schedules.remove(info);
                break;
            }
        }
        SharedPreferencesManager.getInstance().setSchedules(schedules);
        // Tells the home widget to reload from the stored set.
        sendBroadcast(new Intent("com.gartavio.action.widget.content_update"));
    }

    /**
     * 删除日程
     */
    private void deleteSchedule() {
        removeScheduleRequest = new BaseJsonRequest(URL.URL_GET_REMOVE_INFO);
        removeScheduleRequest.add("user", SharedPreferencesManager.getInstance().getId());
        removeScheduleRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        removeScheduleRequest.add("id", scheduleInfoBean.getId());
        removeScheduleRequest.add("type", type);
        // Sent with "what" value 0; results arrive in onSucceed through this activity as the
        // listener.
        CallServer.getRequestInstance().add(ScheduleInfoActivity.this, 0, removeScheduleRequest, this, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no delete was sent; cancelling stops a pending request once the screen is
        // gone.
        if (removeScheduleRequest != null) {
            removeScheduleRequest.cancel(true);
        }
    }
}
