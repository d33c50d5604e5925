/*
 * A form for creating a schedule that is sent to several members at once. onCreate binds the
 * views, sets the start time to now and the repeat to none, and reads type and id from the intent.
 * Taps open a date-time picker, a notice-time picker or a member picker; the two picker activities
 * return through onActivityResult into noticeTime and memberIds, while the radio group sets loop.
 * Submit checks the title and then posts every field with the stored user id and credential. On
 * code 0 the reply's new schedule id is saved to shared preferences with the title and content, a
 * widget update is broadcast, and the screen finishes with RESULT_OK.
 */
package com.gartavio.naoban.activity.workspace.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.contacts.ChooseMemberActivity;
import com.gartavio.naoban.bean.AddScheduleBean;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.MemberBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.DateUtils;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.dialog.DateTimePickDialogUtil;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddGroupScheduleActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private Button btn_in_addScheduleActivity_of_cancel;
    private Button btn_in_addScheduleActivity_of_submit;
    private TextView tv_in_addScheduleActivity_of_title;
    private RadioGroup rg_in_addScheduleActivity_of_recycle;
    private RadioButton rBtn_in_addScheduleActivity_of_none_recycle;
    private RadioButton rBtn_in_addScheduleActivity_of_day_recycle;
    private RadioButton rBtn_in_addScheduleActivity_of_week_recycle;
    private RadioButton rBtn_in_addScheduleActivity_of_month_recycle;
    private RadioButton rBtn_in_addScheduleActivity_of_year_recycle;

    private TextView tv_in_addScheduleActivity_of_startTime;
    private TextView tv_in_addScheduleActivity_of_notice;
    private TextView tv_in_addScheduleActivity_of_member;
    private EditText et_in_addScheduleActivity_of_taskName;
    private EditText et_in_addScheduleActivity_of_taskContent;

    /**
     * What code for the only request this screen sends; onSucceed does not check it.
     */
    private static int ADD_SCHEDULE = 0;

    /**
     * Request codes for startActivityForResult, matched against requestCode in onActivityResult.
     */
    public static final int CHOOSE_SCHEDULE_MEMBER = 11;
    public static final int CHOOSE_NOTICE_TIME = 12;

    /**
     * Sent as "alarm"; stays "none" unless the notice picker returns a value, e.g. "15", which is
     * shown as 提前15分钟提醒.
     */
    private String noticeTime = "none";
    /**
     * Sent as "loop"; onCheckedChanged sets it to one of none, day, week, month or year.
     */
    private String loop = "none";
    /**
     * 总人员ID，用逗号分隔
     */
    private String memberIds;

    private RestRequest<BaseResultBean> addRequest;

    /**
     * Defaults to 2 unless the intent carries "type"; passed to the member picker and sent to the
     * server.
     */
    private int type = 2;
    /**
     * Null when the intent has no "id"; otherwise the extra converted to text and handed to the
     * member picker.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so the layout below is inflated with this
        // theme.
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group_schedule);

        btn_in_addScheduleActivity_of_cancel = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_addScheduleActivity_of_submit = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_addScheduleActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        rg_in_addScheduleActivity_of_recycle = (RadioGroup) findViewById(R.id.rg_in_addScheduleActivity_of_recycle);
        tv_in_addScheduleActivity_of_startTime = (TextView) findViewById(R.id.tv_in_addScheduleActivity_of_startTime);
        tv_in_addScheduleActivity_of_notice = (TextView) findViewById(R.id.tv_in_addScheduleActivity_of_notice);
        tv_in_addScheduleActivity_of_member = (TextView) findViewById(R.id.tv_in_addScheduleActivity_of_member);
        et_in_addScheduleActivity_of_taskName = (EditText) findViewById(R.id.et_in_addScheduleActivity_of_taskName);
        et_in_addScheduleActivity_of_taskContent = (EditText) findViewById(R.id.et_in_addScheduleActivity_of_taskContent);

        findViewById(R.id.ll_in_addScheduleActivity_of_member).setOnClickListener(this);
        findViewById(R.id.ll_in_addScheduleActivity_of_notice).setOnClickListener(this);
        findViewById(R.id.ll_in_addScheduleActivity_of_startTime).setOnClickListener(this);

        tv_in_addScheduleActivity_of_title.setText("群发日程");
        // Whatever text this view holds is what submitSchedule sends as "starttime", so it begins
        // as the current time in this format.
        tv_in_addScheduleActivity_of_startTime.setText(DateUtils.getNowDateStr("yyyy-MM-dd HH:mm:ss"));
        btn_in_addScheduleActivity_of_submit.setText(R.string.submit);
        btn_in_addScheduleActivity_of_submit.setVisibility(View.VISIBLE);
        btn_in_addScheduleActivity_of_cancel.setText(R.string.cancel);
        btn_in_addScheduleActivity_of_cancel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btn_in_addScheduleActivity_of_cancel.setOnClickListener(this);
        btn_in_addScheduleActivity_of_submit.setOnClickListener(this);
        rg_in_addScheduleActivity_of_recycle.setOnCheckedChangeListener(this);
        // The listener is attached on the line before, so this check fires onCheckedChanged and
        // loop ends up "none" in step with the checked button.
        rg_in_addScheduleActivity_of_recycle.check(R.id.rBtn_in_addScheduleActivity_of_none_recycle);

        if(getIntent().hasExtra("type")){
            type = getIntent().getIntExtra("type",2);
        }
        if(getIntent().hasExtra("id")){
            // get returns the extra as an Object, and String.valueOf turns it into text, e.g. an
            // Integer 5 becomes "5".
            id = String.valueOf(getIntent().getExtras().get("id"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_in_addScheduleActivity_of_startTime:
                // The picker starts from the current time, not from the time already shown, and
                // writes the chosen value into the start-time view.
                DateTimePickDialogUtil dateTimePickDialogUtil = new DateTimePickDialogUtil(AddGroupScheduleActivity.this, DateUtils.getNowDateStr("yyyy-MM-dd HH:mm:ss"));
                dateTimePickDialogUtil.dateTimePicKDialog(tv_in_addScheduleActivity_of_startTime);
                break;
            case R.id.ll_in_addScheduleActivity_of_notice:
                startActivityForResult(new Intent(AddGroupScheduleActivity.this, ChooseNoticeTimeActivity.class), CHOOSE_NOTICE_TIME);
                break;
            case R.id.ll_in_addScheduleActivity_of_member:
                Intent intent = new Intent(this, ChooseMemberActivity.class);
                intent.putExtra("id",id);
                intent.putExtra("type",type);
                startActivityForResult(intent, CHOOSE_SCHEDULE_MEMBER);
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                if (verifyParameter()) {
                    submitSchedule();
                }
                break;
        }
    }

    private boolean verifyParameter() {

        // Only the title is required; trim makes a whitespace-only title count as empty, and
        // content, members and times may all be left blank.
        if (TextUtils.isEmpty(et_in_addScheduleActivity_of_taskName.getText().toString().trim())) {
            Toast.show("日程名称不能为空！");
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a result code other than RESULT_OK, so the earlier member and
        // notice choices stay as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_SCHEDULE_MEMBER:
                    if (data.hasExtra("selectedUsers")) {
                        List<MemberBean> memberList = data.getParcelableArrayListExtra("selectedUsers");
                        StringBuilder ids = new StringBuilder();
                        StringBuilder names = new StringBuilder();
                        // The separator is added only before an entry that is not the last, e.g.
                        // members with ids 3 and 7 named A and B give "3,7" and "A,B"; an empty
                        // list gives two empty strings and clears the earlier choice.
                        for (int i = 0; i < memberList.size(); i++) {
                            //部分用户没有设置真实姓名，就统一显示用户名
                            String name = TextUtils.isEmpty(memberList.get(i).getRealname()) ? memberList.get(i).getUsername() : memberList.get(i).getRealname();
                            if (i != memberList.size() - 1) {
                                ids.append(memberList.get(i).getId() + ",");
                                names.append(name + ",");
                            } else {
                                ids.append(memberList.get(i).getId());
                                names.append(name);
                            }
                        }
                        tv_in_addScheduleActivity_of_member.setText(names);
                        memberIds = ids.toString();
                    }
                    break;
                case CHOOSE_NOTICE_TIME:
                    if (data.hasExtra("noticeTime")) {
                        noticeTime = data.getStringExtra("noticeTime");
                        // "none" is shown as 无; any other value is shown as a minute count.
                        tv_in_addScheduleActivity_of_notice.setText(("none".equals(noticeTime) ? "无" : "提前" + noticeTime + "分钟提醒"));
                    }
                    break;
            }
        }
    }

    /**
     * 网络请求结果回调
     *
     * @param what
     * @param response
     */
    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // Only code 0 saves the entry, broadcasts and closes; any other code keeps the form open
        // so it can be sent again.
        if (response.get().getCode() == 0) {
            Toast.show(response.get().getInfo());
            // Runs before finish and reads the title and content fields as they are on screen.
            updateWidget(response);
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void updateWidget(Response<BaseResultBean> response) {
        // The reply's data is parsed as an AddScheduleBean only to get the id the server gave the
        // new schedule.
        AddScheduleBean addScheduleBean = JSON.parseObject(response.get().getData(), AddScheduleBean.class);
        StringBuffer buffer = new StringBuffer();
        // The entry is id, title and content joined by colons, e.g. id 42, title "Meeting",
        // content "Room 2" give "42:Meeting:Room 2".
        buffer.append(addScheduleBean.getId()).append(":")
                .append(et_in_addScheduleActivity_of_taskName.getText().toString().trim()).append(":")
                .append(et_in_addScheduleActivity_of_taskContent.getText().toString().trim());
        // The new entry goes into a fresh HashSet built from the stored schedules, and the whole
        // set is written back; an entry equal to one already stored is kept only once.
        Set<String> scheduleSet = new HashSet<>(SharedPreferencesManager.getInstance().getSchedules());
        scheduleSet.add(buffer.toString());
        SharedPreferencesManager.getInstance().setSchedules(scheduleSet);
        // Notifies receivers registered for this action that the stored schedules have changed.
        Intent intent = new Intent("com.gartavio.action.widget.content_update");
        sendBroadcast(intent);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rBtn_in_addScheduleActivity_of_none_recycle:
                loop = "none";
                break;
            case R.id.rBtn_in_addScheduleActivity_of_day_recycle:
                loop = "day";
                break;
            case R.id.rBtn_in_addScheduleActivity_of_week_recycle:
                loop = "week";
                break;
            case R.id.rBtn_in_addScheduleActivity_of_month_recycle:
                loop = "month";
                break;
            case R.id.rBtn_in_addScheduleActivity_of_year_recycle:
                loop = "year";
                break;
        }
    }

    /**
     * Builds the request from the current form values and the stored user id and credential, then
     * queues it.
     */
    private void submitSchedule() {
        addRequest = new BaseJsonRequest(URL.URL_GET_ADD_GROUP_SCHEDULE);
        addRequest.add("user", SharedPreferencesManager.getInstance().getId());
        addRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        addRequest.add("title", et_in_addScheduleActivity_of_taskName.getText().toString().trim());
        addRequest.add("content", et_in_addScheduleActivity_of_taskContent.getText().toString().trim());
        addRequest.add("type", type);
        addRequest.add("starttime", tv_in_addScheduleActivity_of_startTime.getText().toString().trim());
        addRequest.add("member", memberIds);
        addRequest.add("loop", loop);
        addRequest.add("alarm", noticeTime);
        // Tagged ADD_SCHEDULE, so the reply reaches onSucceed with that what code.
        CallServer.getRequestInstance().add(this, ADD_SCHEDULE, addRequest, this, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null if the form was never submitted.
        if (addRequest != null) {
            addRequest.cancel(true);
        }
    }
}
