/*
 * Shows one task fetched from the server by id and lets the current user act on it according to
 * their role on that task. onCreate binds the views and, when a taskId extra is present, calls
 * queryTask. onSucceed dispatches each successful reply by its request code: the task query either
 * hands stopped or finished tasks to StoppedTaskInfoActivity or passes the task to updateUI, which
 * sets identity, enables controls and selects the initial radio buttons. Clicks, radio changes and
 * the priority picker write into the shared key, value, status and assessment fields, which
 * updateTask and the status and ticket calls then send. Request objects held in fields are
 * cancelled in onDestroy.
 */
package com.gartavio.naoban.activity.workspace.task;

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
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.TaskInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 任务详情页面
 */
public class TaskInfoActivity2 extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Codes up to 8 are passed to CallServer as the "what" argument and come back to onSucceed.
     * Only UPDATE_WORK_TICKET, APPLY_FOR_ACCEPTANCE, QUERY_TASK_INFO, UPDATE_TASK_INFO,
     * ACCEPT_FOR_ACCEPTANCE and UPDATE_TASK_STATUS have a case there, so replies for codes 6, 7
     * and 8 get only BaseActivity's handling. Codes 10 and 11 are startActivityForResult request
     * codes, and only CHOOSE_TASK_PRIORITY is matched in onActivityResult.
     */
    private static final int UPDATE_WORK_TICKET = 0;
    private static final int APPLY_FOR_ACCEPTANCE = 1;
    private static final int QUERY_TASK_INFO = 2;
    private static final int UPDATE_TASK_INFO = 3;
    private static final int ACCEPT_FOR_ACCEPTANCE = 4;
    private static final int UPDATE_TASK_STATUS = 5;
    private static final int UPDATE_TASK_STATUS_REQUEST = 6;
    private static final int UPDATE_WORK_TICKET_REQUEST = 7;
    private static final int REMOVE_MESSAGE_REQUEST = 8;
    private static final int CHOOSE_TASK_PRIORITY = 10;
    private static final int UPDATE_TASK_ATTACHMENT = 11;
    /**
     * 任务详情
     */
    private RestRequest<BaseResultBean> queryRequest;
    /**
     * 申请验收
     */
    private RestRequest<BaseResultBean> applyRequest;
    /**
     * 更新任务
     */
    private RestRequest<BaseResultBean> updateTaskRequest;
    /**
     * 通过验收
     */
    private RestRequest<BaseResultBean> acceptanceRequest;
    /**
     * 请求更新任务状态
     */
    private RestRequest<BaseResultBean> updateTaskStatusRequest;
    /**
     * 请求更新工单量
     */
    private RestRequest<BaseResultBean> updateWorkTicketRequest;
    /**
     * 身份标识：0：默认身份；1：author；2：leader
     */
    private int identity;

    /**
     * Left button of the shared title bar; onClick finishes the activity when it is pressed.
     */
    private Button btn_in_taskInfoActivity_of_back;
    /**
     * 申请验收
     */
    private Button btn_in_taskInfoActivity_of_submit;

    /**
     * 申请工单量调整
     */
    private Button btn_in_taskInfoActivity_of_submit_workTicket_number;
    /**
     * 申请任务状态变更
     */
    private Button btn_in_taskInfoActivity_of_submit_taskState;
    /**
     * 更新工作完成率
     */
    private Button btn_in_taskInfoActivity_of_update_taskProgress;
    /**
     * 更新任务考核
     */
    private Button btn_in_taskInfoActivity_of_update_assessment;
    /**
     * 任务状态
     */
    private RadioGroup rg_in_taskInfoActivity_of_taskState;

    /**
     * 任务优先级
     */
    private TextView tv_in_taskInfoActivity_of_priority;
    /**
     * 任务附件
     */
    private TextView tv_in_taskInfoActivity_of_attachment;
    /**
     * 完成好坏
     */
    private RadioGroup rg_in_taskInfoActivity_of_assessment;
    /**
     * 工单数量
     */
    private EditText et_in_taskInfoActivity_of_workTicket_number;
    /**
     * 工作完成率
     */
    private EditText et_in_taskInfoActivity_of_completionRatio;
    //任务标题，内容，执行人，页面标题
    private TextView tv_in_taskInfoActivity_of_taskTitle, tv_in_taskInfoActivity_of_taskContent, tv_in_taskInfoActivity_of_executor, tv_in_taskInfoActivity_of_title;

    //============================考核===========================
    public class Assess {
        /**
         * These strings are compared with task.getQuota() in updateUI and sent as the value when
         * key is "quota".
         */
        public static final String NONE = "无";
        public static final String BAD = "差评";
        public static final String GOOD = "好评";
    }

    private RadioButton rBtn_in_taskInfoActivity_of_none_assessment,
            rBtn_in_taskInfoActivity_of_bad_assessment,
            rBtn_in_taskInfoActivity_of_good_assessment;

    /**
     * Radio button ids chosen by updateUI from the server's status and quota; onCheckedChanged
     * checks them again to undo a selection the current identity may not change.
     */
    private int taskStateId;
    private int assessmentId;

    /**
     * Read from the "taskId" extra. If the extra is absent it stays 0 and no query is sent, so
     * updateUI never runs and identity stays 0.
     */
    private int taskId;
    /**
     * 更新用的key
     */
    private String key;
    /**
     * 更新用的value值
     */
    private String value;
    /**
     * 更新状态
     */
    private String status;
    /**
     * 标识是否是更新工单
     */
    private boolean updateWorkTicket;
    /**
     * 考核评价
     */
    private String assessment;
    /**
     * 任务优先级
     */
    private String priorityState;
    /**
     * 附件列表
     */
    private ArrayList<String> attachments;
    private String flag = "leader";
    /**
     * -1 means the screen was opened without a notice id; any other value makes the task query
     * reply remove that notice and set RESULT_OK.
     */
    private int noticeId = -1;

    /**
     * Binds the views, reads the extras and starts the task query. The query reply arrives later
     * through onSucceed, so the listeners attached after queryTask are in place before updateUI
     * runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_info2);
        btn_in_taskInfoActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_taskInfoActivity_of_submit = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_taskInfoActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        btn_in_taskInfoActivity_of_submit_workTicket_number = (Button) findViewById(R.id.btn_in_taskInfoActivity_of_submit_workTicket_number);
        btn_in_taskInfoActivity_of_submit_taskState = (Button) findViewById(R.id.btn_in_taskInfoActivity_of_submit_taskState);
        btn_in_taskInfoActivity_of_update_taskProgress = (Button) findViewById(R.id.btn_in_taskInfoActivity_of_update_taskProgress);
        btn_in_taskInfoActivity_of_update_assessment = (Button) findViewById(R.id.btn_in_taskInfoActivity_of_update_assessment);
        rg_in_taskInfoActivity_of_taskState = (RadioGroup) findViewById(R.id.rg_in_taskInfoActivity_of_taskState);
        tv_in_taskInfoActivity_of_priority = (TextView) findViewById(R.id.tv_in_taskInfoActivity_of_priority);
        tv_in_taskInfoActivity_of_attachment = (TextView) findViewById(R.id.tv_in_taskInfoActivity_of_attachment);
        rg_in_taskInfoActivity_of_assessment = (RadioGroup) findViewById(R.id.rg_in_taskInfoActivity_of_assessment);
        et_in_taskInfoActivity_of_workTicket_number = (EditText) findViewById(R.id.et_in_taskInfoActivity_of_workTicket_number);
        et_in_taskInfoActivity_of_completionRatio = (EditText) findViewById(R.id.et_in_taskInfoActivity_of_completionRatio);
        rBtn_in_taskInfoActivity_of_none_assessment = (RadioButton) findViewById(R.id.rBtn_in_taskInfoActivity_of_none_assessment);
        rBtn_in_taskInfoActivity_of_bad_assessment = (RadioButton) findViewById(R.id.rBtn_in_taskInfoActivity_of_bad_assessment);
        rBtn_in_taskInfoActivity_of_good_assessment = (RadioButton) findViewById(R.id.rBtn_in_taskInfoActivity_of_good_assessment);

        // Each extra is read only when present. A missing noticeId keeps -1 and a missing
        // updateWorkTicket keeps false.
        if (getIntent().hasExtra("noticeId")) {
            noticeId = getIntent().getIntExtra("noticeId", -1);
        }
        if (getIntent().hasExtra("updateWorkTicket")) {
            updateWorkTicket = getIntent().getBooleanExtra("updateWorkTicket", false);
        }
        if (getIntent().hasExtra("taskId")) {
            taskId = getIntent().getIntExtra("taskId", 0);
            queryTask();
        }

        // The right button starts visible with the apply label; updateUI relabels it for authors
        // and hides it for identity 0 once the task is loaded.
        tv_in_taskInfoActivity_of_title.setText("任务详情");
        btn_in_taskInfoActivity_of_back.setOnClickListener(this);
        btn_in_taskInfoActivity_of_submit.setOnClickListener(this);
        btn_in_taskInfoActivity_of_submit.setText("申请验收");
        btn_in_taskInfoActivity_of_submit.setPadding(0, 0, 0, 0);
        btn_in_taskInfoActivity_of_submit.setVisibility(View.VISIBLE);
        btn_in_taskInfoActivity_of_submit_workTicket_number.setOnClickListener(this);
        btn_in_taskInfoActivity_of_submit_taskState.setOnClickListener(this);
        btn_in_taskInfoActivity_of_update_taskProgress.setOnClickListener(this);
        btn_in_taskInfoActivity_of_update_assessment.setOnClickListener(this);
        // The attachment row is clickable for every identity from the start; updateUI attaches the
        // same listener again for leaders and authors.
        findViewById(R.id.ll_in_userCenterActivity_of_attachment).setOnClickListener(this);
        // This activity listens to both radio groups, and onCheckedChanged tells them apart by
        // group id.
        rg_in_taskInfoActivity_of_taskState.setOnCheckedChangeListener(this);
        rg_in_taskInfoActivity_of_assessment.setOnCheckedChangeListener(this);
    }

    /**
     * Fills the screen from a parsed task and decides the user's identity, which onClick and
     * onCheckedChanged later use to choose between direct updates, requests or reverting a change.
     * It also seeds taskStateId/status and assessmentId/assessment, and then checks those radio
     * buttons.
     */
    private void updateUI(TaskInfoBean task) {
        if (task != null) {
            ((TextView) findViewById(R.id.tv_in_taskInfoActivity_of_taskTitle)).setText(TextUtils.isEmpty(task.getTitle()) ? "" : task.getTitle());
            ((TextView) findViewById(R.id.tv_in_taskInfoActivity_of_taskContent)).setText("\t" + (TextUtils.isEmpty(task.getContent()) ? "" : task.getContent()));
            ((TextView) findViewById(R.id.tv_in_taskInfoActivity_of_executor)).setText(TextUtils.isEmpty(task.getLeader_name()) ? "" : task.getLeader_name());
            ((TextView) findViewById(R.id.tv_in_taskInfoActivity_of_endTime)).setText(TextUtils.isEmpty(task.getEndtime()) ? "" : task.getEndtime());
            // An empty priority is shown as "普通". For authors, priorityState is read back from
            // this label, so that default also becomes the preset passed to PriorityActivity.
            tv_in_taskInfoActivity_of_priority.setText(TextUtils.isEmpty(task.getPriority()) ? "普通" : task.getPriority());
            et_in_taskInfoActivity_of_workTicket_number.setText(TextUtils.isEmpty(task.getTicket()) ? "0" : task.getTicket());
            et_in_taskInfoActivity_of_completionRatio.setText(TextUtils.isEmpty(task.getProgress()) ? "0" : task.getProgress());
            // The attachment string is comma-separated. A null or empty value becomes "", and
            // "".split(",") yields a single empty element, which the next line counts as 0. For
            // example, "a.doc,b.png" gives two entries and shows "2个附件".
            attachments = new ArrayList<String>(Arrays.asList((task.getAttachment() == null ? "" : task.getAttachment()).split(",")));
            tv_in_taskInfoActivity_of_attachment.setText((TextUtils.isEmpty(attachments.get(0)) ? 0 : attachments.size()) + "个附件");
            // The stored user id is compared with the leader first and the author second, so a
            // user who is both gets identity 2. Leaders may edit progress but not the ticket
            // count, and they cannot rate.
            if (SharedPreferencesManager.getInstance().getId().equals(task.getLeader())) {
                identity = 2;
                btn_in_taskInfoActivity_of_submit.setText("申请验收");
                btn_in_taskInfoActivity_of_submit_workTicket_number.setText("申请调整");
                btn_in_taskInfoActivity_of_submit_taskState.setText("申请");
                btn_in_taskInfoActivity_of_update_taskProgress.setText("更新");
                et_in_taskInfoActivity_of_completionRatio.setEnabled(true);
                et_in_taskInfoActivity_of_workTicket_number.setEnabled(false);
                btn_in_taskInfoActivity_of_update_assessment.setVisibility(View.INVISIBLE);
                findViewById(R.id.ll_in_taskInfoActivity_of_watcher).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_in_taskInfoActivity_of_watcher)).setText(task.getReader_name());
                findViewById(R.id.ll_in_userCenterActivity_of_attachment).setOnClickListener(this);
            } else if (SharedPreferencesManager.getInstance().getId().equals(task.getAuthor())) {
                // Authors may edit the ticket count and the rating, confirm state and ticket
                // changes directly, and open the priority picker; the progress button is hidden.
                identity = 1;
                priorityState = tv_in_taskInfoActivity_of_priority.getText().toString().trim();
                btn_in_taskInfoActivity_of_submit.setText("验收");
                et_in_taskInfoActivity_of_completionRatio.setEnabled(false);
                et_in_taskInfoActivity_of_workTicket_number.setEnabled(true);
                btn_in_taskInfoActivity_of_update_assessment.setVisibility(View.VISIBLE);
                btn_in_taskInfoActivity_of_submit_workTicket_number.setVisibility(View.VISIBLE);
                btn_in_taskInfoActivity_of_submit_workTicket_number.setText("确定");
                btn_in_taskInfoActivity_of_submit_taskState.setText("确定");
                btn_in_taskInfoActivity_of_update_taskProgress.setVisibility(View.INVISIBLE);
                findViewById(R.id.ll_in_taskInfoActivity_of_watcher).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_in_taskInfoActivity_of_watcher)).setText(task.getReader_name());
                findViewById(R.id.ll_in_userCenterActivity_of_attachment).setOnClickListener(this);
                findViewById(R.id.ll_in_userCenterActivity_of_priority).setOnClickListener(this);
            } else {
                // Users who are neither leader nor author get no active submit, state, progress,
                // ticket or rating button, and onCheckedChanged reverts any radio change they
                // make.
                identity = 0;
                btn_in_taskInfoActivity_of_submit.setVisibility(View.GONE);
                btn_in_taskInfoActivity_of_submit_taskState.setVisibility(View.INVISIBLE);
                btn_in_taskInfoActivity_of_update_taskProgress.setVisibility(View.INVISIBLE);
                et_in_taskInfoActivity_of_completionRatio.setEnabled(false);
                et_in_taskInfoActivity_of_workTicket_number.setEnabled(false);
                btn_in_taskInfoActivity_of_submit_workTicket_number.setVisibility(View.INVISIBLE);
                btn_in_taskInfoActivity_of_update_assessment.setVisibility(View.INVISIBLE);
            }
        }
        // "stopped" and "delay" select their own buttons. Any other status, including "normal",
        // selects the normal button and sets status to DOING. Stopped tasks normally never get
        // here, because onSucceed redirects them first.
        if (task.getStatus().equals(TaskStatus.STOPPED)) {
            taskStateId = R.id.rBtn_in_taskInfoActivity_of_taskState_stopped;
            status = TaskStatus.STOPPED;
        } else if (task.getStatus().equals(TaskStatus.DELAY)) {
            taskStateId = R.id.rBtn_in_taskInfoActivity_of_taskState_delay;
            status = TaskStatus.DELAY;
        } else {
            taskStateId = R.id.rBtn_in_taskInfoActivity_of_taskState_normal;
            status = TaskStatus.DOING;
        }
        //完成评价：无、差评、好评
        if (Assess.BAD.equals(task.getQuota())) {
            // Comparing the constant against the quota treats a null quota as no match, so a task
            // with no rating falls through to NONE.
            assessmentId = R.id.rBtn_in_taskInfoActivity_of_bad_assessment;
            assessment = Assess.BAD;
        } else if (Assess.GOOD.equals(task.getQuota())) {
            assessmentId = R.id.rBtn_in_taskInfoActivity_of_good_assessment;
            assessment = Assess.GOOD;
        } else {
            assessmentId = R.id.rBtn_in_taskInfoActivity_of_none_assessment;
            assessment = Assess.NONE;
        }
        // check() triggers onCheckedChanged. Because status and assessment were just set to match
        // these ids, the listener stores the same values again.
        rg_in_taskInfoActivity_of_taskState.check(taskStateId);
        rg_in_taskInfoActivity_of_assessment.check(assessmentId);
    }

    /**
     * 任务状态：delay：拖期；normal:进行中；stopped:已终止
     */
    public class TaskStatus {
        /**
         * Statuses compared against task.getStatus(). A STOPPED or FINISHED status sends the task
         * to StoppedTaskInfoActivity, and DOING is the server's "normal".
         */
        public static final String STOPPED = "stopped";
        public static final String ALL = "all";
        public static final String FINISHED = "finished";
        public static final String DELAY = "delay";
        public static final String DOING = "normal";
    }

    /**
     * 任务的循环：none,day,week,month,year
     */
    public class TaskLoop {
        public static final String NONE = "none";
        public static final String DAY = "day";
        public static final String MONTH = "month";
        public static final String YEAR = "year";
        public static final String WEEK = "week";
    }

    /**
     * Keeps status and assessment in step with the radio selection. A change is only stored here;
     * nothing is sent until the matching button is pressed in onClick.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getId()) {
            case R.id.rg_in_taskInfoActivity_of_taskState:
                //默认身份不能改变状态，恢复原来的选择
                if (identity == 0) {
                    rg_in_taskInfoActivity_of_taskState.check(taskStateId);
                } else {
                    // Authors and leaders may pick any of the three states. The value is later
                    // sent either directly (author) or as a request (leader).
                    switch (checkedId) {
                        case R.id.rBtn_in_taskInfoActivity_of_taskState_normal:
                            status = TaskStatus.DOING;
                            break;
                        case R.id.rBtn_in_taskInfoActivity_of_taskState_delay:
                            status = TaskStatus.DELAY;
                            break;
                        case R.id.rBtn_in_taskInfoActivity_of_taskState_stopped:
                            status = TaskStatus.STOPPED;
                            break;
                    }
                }
                break;
            case R.id.rg_in_taskInfoActivity_of_assessment:
                // Only identity 1, the author, may change the rating. For other identities the
                // group is set back to assessmentId.
                if (identity == 0 || identity == 2) {
                    rg_in_taskInfoActivity_of_assessment.check(assessmentId);
                } else {
                    switch (checkedId) {
                        case R.id.rBtn_in_taskInfoActivity_of_none_assessment:
                            assessment = Assess.NONE;
                            break;
                        case R.id.rBtn_in_taskInfoActivity_of_bad_assessment:
                            assessment = Assess.BAD;
                            break;
                        case R.id.rBtn_in_taskInfoActivity_of_good_assessment:
                            assessment = Assess.GOOD;
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Routes clicks by view id. Most branches first set the shared key and value and then call
     * updateTask, so the server receives whichever pair was set last.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            // This row gets a listener only in the author branch of updateUI. The extra carries
            // priorityState, which may still be null if no author has loaded the task.
            case R.id.ll_in_userCenterActivity_of_priority:
                intent = new Intent(TaskInfoActivity2.this, PriorityActivity.class);
                intent.putExtra("priority", priorityState);
                startActivityForResult(intent, CHOOSE_TASK_PRIORITY);
                break;
            case R.id.ll_in_userCenterActivity_of_attachment:
                // attachments is filled in updateUI; before the query reply it is null, and so is
                // the extra. A result for UPDATE_TASK_ATTACHMENT is not handled in
                // onActivityResult.
                intent = new Intent(TaskInfoActivity2.this, AttachmentListActivity.class);
                intent.putStringArrayListExtra("attachments", attachments);
                startActivityForResult(intent, UPDATE_TASK_ATTACHMENT);
                break;
            case R.id.btn_in_taskInfoActivity_of_submit_workTicket_number:
                switch (identity) {
                    // An author writes the typed ticket count through updateTask and also sends
                    // the confirm-ticket call, so two separate replies arrive, under
                    // UPDATE_TASK_INFO and UPDATE_WORK_TICKET. A leader sends only the
                    // request-ticket call, which carries just the task id.
                    case 1:
                        key = "ticket";
                        value = et_in_taskInfoActivity_of_workTicket_number.getText().toString().trim();
                        updateTask();
                        updateWorkTicket();
                        break;
                    case 2:
                        requestUpdateWorkTicket();
                        break;
                }
                break;
            case R.id.btn_in_taskInfoActivity_of_submit_taskState:
                // key and value are set before the identity switch. For identity 0 nothing is
                // sent, and the button is hidden anyway.
                key = "status";
                value = status;
                switch (identity) {
                    case 1:
                        updateTask();
                        updateTaskStatus();
                        break;
                    case 2:
                        requestUpdateTaskStatus();
                        break;
                }
                break;
            case R.id.btn_in_taskInfoActivity_of_update_taskProgress:
                // The trimmed field text is sent as is, for example "80". Only leaders can reach
                // this button, since updateUI hides it for the other identities.
                key = "progress";
                value = et_in_taskInfoActivity_of_completionRatio.getText().toString().trim();
                updateTask();
                break;
            case R.id.btn_in_taskInfoActivity_of_update_assessment:
                key = "quota";
                value = assessment;
                updateTask();
                break;
            // The back button only closes the screen; it sets no result of its own.
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                // An author confirms acceptance, while a leader applies for it. For identity 0 the
                // button is hidden by updateUI.
                if (identity == 1) {
                    acceptance();
                } else if (identity == 2) {
                    applyForAcceptance();
                }
                break;
        }
    }

    /**
     * Only a successful priority pick is handled: it stores the chosen key in priorityState and
     * sends it at once. The label itself is refreshed only when the UPDATE_TASK_INFO reply
     * succeeds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_TASK_PRIORITY:
                    // Without the "priorityKey" extra the result is ignored and no update is sent.
                    if (data.hasExtra("priorityKey")) {
                        priorityState = data.getStringExtra("priorityKey");
                        key = "priority";
                        value = priorityState;
                        updateTask();
                    }
                    break;
            }
        }
    }

    /**
     * Only replies whose code is 0 are acted on; any other code falls through to BaseActivity's
     * onSucceed and this switch does nothing.
     */
    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        if (response.get().getCode() == 0) {
            switch (what) {
                case UPDATE_WORK_TICKET:

                    // The server's info text is shown to the author after the ticket change is
                    // confirmed.
                    Toast.show(response.get().getInfo());
                    break;
                case APPLY_FOR_ACCEPTANCE:
                    // 申请验收
                    Toast.show(response.get().getInfo());
                    break;
                case QUERY_TASK_INFO:
                    // When opened from a notice, the notice is removed without a dialog, and
                    // RESULT_OK tells the caller its list changed, even if this screen then
                    // redirects.
                    if (noticeId != -1) {
                        removeNoticeMsg(false);
                        setResult(RESULT_OK);
                    }
                    TaskInfoBean task = JSON.parseObject(response.get().getData(), TaskInfoBean.class);
                    // Stopped and finished tasks open in StoppedTaskInfoActivity with the parsed
                    // bean as the "taskInfo" extra, and this screen closes, so updateUI never runs
                    // for them.
                    if ((task.getStatus().equals(TaskStatus.STOPPED) || task.getStatus().equals(TaskStatus.FINISHED))) {
                        Intent intent = new Intent();
                        intent.putExtra("taskInfo", task);
                        intent.setClass(TaskInfoActivity2.this, StoppedTaskInfoActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        updateUI(task);
                    }
                    break;
                case UPDATE_TASK_INFO:
                    // The key and value checked here are whatever the latest click set, not
                    // necessarily the values this reply was sent with, if the user acted again
                    // before it arrived.
                    if ("priority".equals(key)) {
                        tv_in_taskInfoActivity_of_priority.setText(priorityState);
                    }
                    if ("status".equals(key)) {
                        // Stopping a task marks the result OK but keeps the screen open. For an
                        // author, the UPDATE_TASK_STATUS reply below is the one that closes it.
                        if (value.equals("stopped")) {
                            setResult(RESULT_OK);
                        }
                    }

                    break;
                case ACCEPT_FOR_ACCEPTANCE:
                    // 通过验收
                    Toast.show(response.get().getInfo());
                    // After acceptance is confirmed, the caller is told to refresh and the screen
                    // closes.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case UPDATE_TASK_STATUS:
                    // This reply comes from the author's confirm-status call, which follows
                    // updateTask in onClick; a stopped status then finishes the screen.
                    if ("status".equals(key)) {
                        if (value.equals("stopped")) {
                            finish();
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Removes the notice identified by noticeId. The request is stored in updateWorkTicketRequest,
     * so onDestroy can cancel it through that field.
     */
    public void removeNoticeMsg(boolean showDialog) {
        updateWorkTicketRequest = new BaseJsonRequest(URL.URL_GET_REMOVE_MESSAGE);
        updateWorkTicketRequest.add("user", SharedPreferencesManager.getInstance().getId());
        updateWorkTicketRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        updateWorkTicketRequest.add("id", noticeId);
        CallServer.getRequestInstance().add(this, REMOVE_MESSAGE_REQUEST, updateWorkTicketRequest, this, false, showDialog);
    }

    /**
     * Sends a leader's ticket adjustment request with only credentials and the task id; the
     * leader's ticket field is disabled, so no number is sent.
     */
    public void requestUpdateWorkTicket() {
        updateWorkTicketRequest = new BaseJsonRequest(URL.URL_GET_REQUEST_TICKET);
        updateWorkTicketRequest.add("user", SharedPreferencesManager.getInstance().getId());
        updateWorkTicketRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        updateWorkTicketRequest.add("id", taskId);
        CallServer.getRequestInstance().add(this, UPDATE_WORK_TICKET_REQUEST, updateWorkTicketRequest, this, false, true);
    }

    /**
     * Author's confirmation of a ticket change, sent right after updateTask with key "ticket". Its
     * reply arrives as UPDATE_WORK_TICKET and shows the server's message.
     */
    public void updateWorkTicket() {
        Request<BaseResultBean> request = new BaseJsonRequest(URL.URL_GET_ENSURE_UPDATE_TICKET);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        request.add("id", taskId);
        CallServer.getRequestInstance().add(this, UPDATE_WORK_TICKET, request, this, false, true);
    }

    /**
     * Sends a leader's state change request with the status currently selected in the radio group,
     * for example "delay".
     */
    public void requestUpdateTaskStatus() {
        updateTaskStatusRequest = new BaseJsonRequest(URL.URL_GET_REQUEST_TASK_STATUS);
        updateTaskStatusRequest.add("user", SharedPreferencesManager.getInstance().getId());
        updateTaskStatusRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        updateTaskStatusRequest.add("id", taskId);
        updateTaskStatusRequest.add("status", status);
        CallServer.getRequestInstance().add(this, UPDATE_TASK_STATUS_REQUEST, updateTaskStatusRequest, this, false, true);
    }

    /**
     * Author's confirmation of a state change, sent after updateTask has written the new status.
     * It carries only the task id, and its reply is handled under UPDATE_TASK_STATUS.
     */
    public void updateTaskStatus() {
        Request<BaseResultBean> request = new BaseJsonRequest(URL.URL_GET_ENSURE_UPDATE_TASK_STATUS);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        request.add("id", taskId);
        CallServer.getRequestInstance().add(this, UPDATE_TASK_STATUS, request, this, false, true);
    }

    /**
     * 申请验收
     */
    public void applyForAcceptance() {
        // The reply is handled under APPLY_FOR_ACCEPTANCE, which only shows the server's info
        // text.
        applyRequest = new BaseJsonRequest(URL.URL_GET_REQUEST_TASK_ACCEPTANCE);
        applyRequest.add("user", SharedPreferencesManager.getInstance().getId());
        applyRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        applyRequest.add("id", taskId);
        CallServer.getRequestInstance().add(this, APPLY_FOR_ACCEPTANCE, applyRequest, this, false, true);
    }

    /**
     * 验收通过
     */
    public void acceptance() {
        // The reply is handled under ACCEPT_FOR_ACCEPTANCE, which sets RESULT_OK and closes the
        // screen.
        acceptanceRequest = new BaseJsonRequest(URL.URL_GET_ENSURE_TASK_ACCEPTANCE);
        acceptanceRequest.add("user", SharedPreferencesManager.getInstance().getId());
        acceptanceRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        acceptanceRequest.add("id", taskId);
        CallServer.getRequestInstance().add(this, ACCEPT_FOR_ACCEPTANCE, acceptanceRequest, this, false, true);
    }

    /**
     * 任务详情
     */
    public void queryTask() {
        // Every call here sends the stored user id and secret from SharedPreferencesManager along
        // with the task id. The reply drives either the redirect or updateUI.
        queryRequest = new BaseJsonRequest(URL.URL_GET_QUERY_TICKET_INFO);
        queryRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        queryRequest.add("id", taskId);
        CallServer.getRequestInstance().add(this, QUERY_TASK_INFO, queryRequest, this, false, true);
    }

    /**
     * Generic single-field update. It sends the current key and value (for example key "progress",
     * value "80"), so callers must set both first. The task id is sent as "tid" here, while the
     * other calls use "id".
     */
    public void updateTask() {
        updateTaskRequest = new BaseJsonRequest(URL.URL_GET_UPDATE_TICKET_INFO);
        updateTaskRequest.add("user", SharedPreferencesManager.getInstance().getId());
        updateTaskRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        updateTaskRequest.add("tid", taskId);
        updateTaskRequest.add("key", key);
        updateTaskRequest.add("value", value);
        CallServer.getRequestInstance().add(this, UPDATE_TASK_INFO, updateTaskRequest, this, false, true);
    }

    /**
     * Cancels every request still held in a field so that no reply reaches this activity after it
     * is destroyed. Each field holds only the latest request of its kind.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queryRequest != null) {
            queryRequest.cancel();
        }
        if (updateTaskRequest != null) {
            updateTaskRequest.cancel();
        }
        if (acceptanceRequest != null) {
            acceptanceRequest.cancel();
        }
        if (applyRequest != null) {
            applyRequest.cancel();
        }
        if (updateTaskStatusRequest != null) {
            updateTaskStatusRequest.cancel();
        }
        if (updateWorkTicketRequest != null) {
            updateWorkTicketRequest.cancel();
        }
    }
}
