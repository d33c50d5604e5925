/*
 * Builds a form for creating a schedule entry (name, content, start time, repeat mode, reminder
 * lead time and members), posts it to the server and, on success, records the entry for the home
 * widget. The reminder and the members come back from ChooseNoticeTimeActivity and
 * ChooseContactActivity through onActivityResult, which fills the noticeTime and memberIds fields.
 * The radio group fills loop, while the start time lives only in its TextView. submitSchedule runs
 * only after verifyParameter passes, and onSucceed then calls updateWidget before returning
 * RESULT_OK and closing.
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
import com.gartavio.naoban.activity.contacts.ChooseContactActivity;
import com.gartavio.naoban.bean.AddScheduleBean;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ContactBean;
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

/**
 * 新建日程
 */

public class AddScheduleActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the two must
     * stay distinct.
     */
    public static final int CHOOSE_SCHEDULE_MEMBER = 11;
    public static final int CHOOSE_NOTICE_TIME = 12;
    /**
     * The "what" value handed to CallServer with the add request; onSucceed does not check it
     * because this screen sends only one kind of request.
     */
    private static int ADD_SCHEDULE = 0;
    /**
     * Kept so that onDestroy can cancel a request still in flight.
     */
    private RestRequest<BaseResultBean> addScheduleRequest;

    private RadioGroup rg_in_addScheduleActivity_of_recycle;
    private RadioButton rBtn_in_addScheduleActivity_of_none_recycle;
    private RadioButton rBtn_in_addScheduleActivity_of_day_recycle;
    private RadioButton rBtn_in_addScheduleActivity_of_week_recycle;
    private RadioButton rBtn_in_addScheduleActivity_of_month_recycle;
    private RadioButton rBtn_in_addScheduleActivity_of_year_recycle;
    private EditText et_in_addScheduleActivity_of_taskName;
    private EditText et_in_addScheduleActivity_of_taskContent;
    private TextView tv_in_addScheduleActivity_of_startTime;
    private TextView tv_in_addScheduleActivity_of_notice;
    private TextView tv_in_addScheduleActivity_of_member;
    private TextView tv_in_addScheduleActivity_of_title;
    private Button btn_in_addScheduleActivity_of_submit;
    private Button btn_in_addScheduleActivity_of_cancel;
    /**
     * Reminder lead time in minutes as a string, sent as "alarm"; it stays "none" until the
     * chooser returns, and ChooseNoticeTimeActivity only ever returns "30", "60" or "180".
     */
    private String noticeTime = "none";
    /**
     * Repeat mode sent as "loop", one of "none", "day", "week", "month" or "year", set by
     * onCheckedChanged.
     */
    private String loop = "none";
    /**
     * Comma-joined uids of the chosen members; null until a member selection returns, and an empty
     * string if that selection was empty.
     */
    private String memberIds;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout is inflated with
        // it.
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_schedule);
        btn_in_addScheduleActivity_of_cancel = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_addScheduleActivity_of_submit = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_addScheduleActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        rg_in_addScheduleActivity_of_recycle = (RadioGroup) findViewById(R.id.rg_in_addScheduleActivity_of_recycle);
        tv_in_addScheduleActivity_of_startTime = (TextView) findViewById(R.id.tv_in_addScheduleActivity_of_startTime);
        tv_in_addScheduleActivity_of_notice = (TextView) findViewById(R.id.tv_in_addScheduleActivity_of_notice);
        tv_in_addScheduleActivity_of_member = (TextView) findViewById(R.id.tv_in_addScheduleActivity_of_member);
        et_in_addScheduleActivity_of_taskName = (EditText) findViewById(R.id.et_in_addScheduleActivity_of_taskName);
        et_in_addScheduleActivity_of_taskContent = (EditText) findViewById(R.id.et_in_addScheduleActivity_of_taskContent);

        // These rows route through onClick, which opens the matching picker.
        findViewById(R.id.ll_in_addScheduleActivity_of_member).setOnClickListener(this);
        findViewById(R.id.ll_in_addScheduleActivity_of_notice).setOnClickListener(this);
        findViewById(R.id.ll_in_addScheduleActivity_of_startTime).setOnClickListener(this);

        tv_in_addScheduleActivity_of_title.setText("新建日程");

        // The start time defaults to now, in the same pattern the picker is seeded with;
        // submitSchedule sends this text unchanged.
        tv_in_addScheduleActivity_of_startTime.setText(DateUtils.getNowDateStr("yyyy-MM-dd HH:mm:ss"));
        btn_in_addScheduleActivity_of_submit.setText(R.string.submit);
        btn_in_addScheduleActivity_of_submit.setVisibility(View.VISIBLE);
        btn_in_addScheduleActivity_of_cancel.setText(R.string.cancel);
        // Clears the icon on the shared title bar's left button so it shows only the cancel text.
        btn_in_addScheduleActivity_of_cancel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btn_in_addScheduleActivity_of_cancel.setOnClickListener(this);
        btn_in_addScheduleActivity_of_submit.setOnClickListener(this);
        rg_in_addScheduleActivity_of_recycle.setOnCheckedChangeListener(this);
        //默认选择不周期
        rg_in_addScheduleActivity_of_recycle.check(R.id.rBtn_in_addScheduleActivity_of_none_recycle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_in_addScheduleActivity_of_startTime:
                // The dialog is seeded with the current time, not with the shown start time, and
                // writes the chosen value back into the start time TextView.
                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(AddScheduleActivity.this, DateUtils.getNowDateStr("yyyy-MM-dd HH:mm:ss"));
                dateTimePicKDialog.dateTimePicKDialog(tv_in_addScheduleActivity_of_startTime);
                break;
            case R.id.ll_in_addScheduleActivity_of_notice:
                startActivityForResult(new Intent(AddScheduleActivity.this, ChooseNoticeTimeActivity.class), CHOOSE_NOTICE_TIME);
                break;
            case R.id.ll_in_addScheduleActivity_of_member:
                startActivityForResult(new Intent(AddScheduleActivity.this, ChooseContactActivity.class), CHOOSE_SCHEDULE_MEMBER);
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                // Submission goes ahead only when the name is non-blank; otherwise verifyParameter
                // has already shown a toast.
                if (verifyParameter()) {
                    submitSchedule();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false and shows a toast when the trimmed name is empty; content, members and time
     * are not checked.
     */
    private boolean verifyParameter() {
        boolean flag = true;
        if (TextUtils.isEmpty(et_in_addScheduleActivity_of_taskName.getText().toString().trim())) {
            flag = false;
            Toast.show("日程名称不能为空！");
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves noticeTime and memberIds unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_NOTICE_TIME:
                    if (data.hasExtra("noticeTime")) {
                        noticeTime = data.getStringExtra("noticeTime");
                        // Example: "60" shows 提前60分钟提醒, while "none" shows 无.
                        tv_in_addScheduleActivity_of_notice.setText("none".equals(noticeTime) ? "无" : "提前" + noticeTime + "分钟提醒");
                    }
                    break;
                case CHOOSE_SCHEDULE_MEMBER:
                    if (data.hasExtra("selectedUsers")) {
                        List<ContactBean> selectedDeptOrEmployees = data.getParcelableArrayListExtra("selectedUsers");
                        StringBuilder uids = new StringBuilder();
                        StringBuilder names = new StringBuilder();
                        // Joins uids and display names with commas, with none after the last; each
                        // name is the realname, or the username when realname is empty. Example:
                        // uid 5 named Li and uid 8 with an empty realname and username wang give
                        // "Li,wang" and memberIds "5,8".
                        for (int i = 0; i < selectedDeptOrEmployees.size(); i++) {
                            String uName = "";
                            if (TextUtils.isEmpty(selectedDeptOrEmployees.get(i).getRealname())) {
                                uName = selectedDeptOrEmployees.get(i).getUsername();
                            } else {
                                uName = selectedDeptOrEmployees.get(i).getRealname();
                            }
                            if (i != selectedDeptOrEmployees.size() - 1) {
                                uids.append(selectedDeptOrEmployees.get(i).getUid() + ",");
                                names.append(uName + ",");
                            } else {
                                uids.append(selectedDeptOrEmployees.get(i).getUid());
                                names.append(uName);
                            }
                        }
                        tv_in_addScheduleActivity_of_member.setText(names);
                        memberIds = uids.toString();

                    }
                    break;
            }
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // Only code 0 counts as success; any other code leaves the form open with its input.
        if (response.get().getCode() == 0) {
            Toast.show(response.get().getInfo());
            // Runs before finish so the widget entry can still be built from the form's text
            // fields.
            updateWidget(response);
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 添加日程之后需要更新首页日程部件内容，
     *
     * @param response
     */
    private void updateWidget(Response<BaseResultBean> response) {
        // The server's data is parsed for the new id, which prefixes the widget entry.
        AddScheduleBean addScheduleBean = JSON.parseObject(response.get().getData(), AddScheduleBean.class);
        StringBuffer stringBuilder = new StringBuffer();
        // The entry has the form id:title:content with trimmed text, e.g. "12:Meeting:Room 3";
        // ScheduleInfoActivity rebuilds the same string to remove it.
        stringBuilder.append(addScheduleBean.getId()).append(":").append(et_in_addScheduleActivity_of_taskName.getText().toString().trim()).append(":").append(et_in_addScheduleActivity_of_taskContent.getText().toString().trim());
        // Works on a new HashSet holding the stored entries, adds to it, then writes it back; a
        // string already present is not added twice.
        Set<String> schedules = new HashSet<>(SharedPreferencesManager.getInstance().getSchedules());
        schedules.add(stringBuilder.toString());
        SharedPreferencesManager.getInstance().setSchedules(schedules);
        // The broadcast tells the home widget to reload its content from the stored set.
        sendBroadcast(new Intent("com.gartavio.action.widget.content_update"));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the five buttons leave loop as it was.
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
     * 提交日程
     */
    private void submitSchedule() {
        addScheduleRequest = new BaseJsonRequest(URL.URL_GET_ADD_SCHEDULE);
        // Each request carries the stored user id and credential.
        addScheduleRequest.add("user", SharedPreferencesManager.getInstance().getId());
        addScheduleRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        addScheduleRequest.add("title", et_in_addScheduleActivity_of_taskName.getText().toString().trim());
        addScheduleRequest.add("content", et_in_addScheduleActivity_of_taskContent.getText().toString().trim());
        // memberIds is added as it is, so it is null when no members were chosen.
        addScheduleRequest.add("member", memberIds);
        addScheduleRequest.add("starttime", tv_in_addScheduleActivity_of_startTime.getText().toString().trim());
        addScheduleRequest.add("loop", loop);
        addScheduleRequest.add("alarm", noticeTime);
        // Results come back to onSucceed on this activity, which is passed as the listener.
        CallServer.getRequestInstance().add(AddScheduleActivity.this, ADD_SCHEDULE, addScheduleRequest, this, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no submit was made; cancelling stops a pending request when the screen goes
        // away.
        if (addScheduleRequest != null) {
            addScheduleRequest.cancel(true);
        }
    }

}
