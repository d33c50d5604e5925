/*
 * Shows one task's details and lets the user change them according to a role number passed in the
 * fragment arguments, sending each change to the server as a form request. The task bean arrives
 * in the arguments and is drawn by updateUI once the view exists. A successful QUERY_TASK_INFO
 * reply redraws the screen, or hands over to StoppedTaskInfoActivity for a stopped or finished
 * task. Clicks, radio changes, activity results and the date-picker callback all write the shared
 * key and value fields before calling updateTask, which reads them at call time; onSucceed reads
 * them again when the reply arrives. Each request is tagged with a what code that onSucceed
 * switches on, and onDetach cancels the requests still held in fields.
 */
package com.gartavio.naoban.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.workspace.task.AttachmentListActivity;
import com.gartavio.naoban.activity.workspace.task.PriorityActivity;
import com.gartavio.naoban.activity.workspace.task.StoppedTaskInfoActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.TaskInfoBean;
import com.gartavio.naoban.listener.BaseCallBack;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.dialog.DateTimePickDialogUtil;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.util.ArrayList;
import java.util.Arrays;

public class TaskInfoFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, BaseCallBack {

    /**
     * Codes 0 to 8 tag network requests so onSucceed can tell replies apart; only some have a
     * branch there, so replies to UPDATE_TASK_STATUS_REQUEST, UPDATE_WORK_TICKET_REQUEST and
     * REMOVE_MESSAGE_REQUEST get no handling beyond the base class.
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
    /**
     * Request codes for startActivityForResult, matched in onActivityResult rather than in
     * onSucceed.
     */
    private static final int CHOOSE_TASK_PRIORITY = 10;
    private static final int UPDATE_TASK_ATTACHMENT = 11;

    private RestRequest<BaseResultBean> queryRequest;
    /**
     * Field name and new value for the next updateTask call. onClick, onActivityResult and
     * callBack set them just before updateTask, and onSucceed reads them again to decide what to
     * do with the UPDATE_TASK_INFO and UPDATE_TASK_STATUS replies.
     */
    private String key;
    private String value;
    private RestRequest<BaseResultBean> updateTaskRequest;
    private RestRequest<BaseResultBean> acceptanceRequest;//验收
    private RestRequest<BaseResultBean> applyRequest;//申请验收
    private RestRequest<BaseResultBean> updateWorkTicketRequest;
    private RestRequest<BaseResultBean> updateTaskStatusRequest;
    private Button btn_in_taskInfoActivity_of_submit_workTicket_number;
    private Button btn_in_taskInfoActivity_of_submit_taskState;
    private Button btn_in_taskInfoActivity_of_update_taskProgress;
    private Button btn_in_taskInfoActivity_of_update_assessment;
    private RadioGroup rg_in_taskInfoActivity_of_taskState;
    private TextView tv_in_taskInfoActivity_of_priority;
    private TextView tv_in_taskInfoActivity_of_attachment;
    private RadioGroup rg_in_taskInfoActivity_of_assessment;
    private EditText et_in_taskInfoActivity_of_workTicket_number;
    private EditText et_in_taskInfoActivity_of_completionRatio;
    private RadioButton rBtn_in_taskInfoActivity_of_none_assessment;
    private RadioButton rBtn_in_taskInfoActivity_of_bad_assessment;
    private RadioButton rBtn_in_taskInfoActivity_of_good_assessment;
    private TaskInfoBean taskInfoBean;

    /**
     * Role code read from the arguments. Role 1 can edit the ticket count, status, quota, priority
     * and end time. Role 2 can edit progress and can only apply for ticket or status changes. Any
     * other value gets a read-only screen.
     */
    private int identity;
    /**
     * Current priority label. For role 1 it is seeded from the shown text, then replaced by the
     * choice returned from PriorityActivity; after the server accepts that choice, it is also what
     * the label shows.
     */
    private String priorityState;//优先级
    /**
     * Radio ids matching the status and quota last loaded into the screen; onCheckedChanged checks
     * them again to undo a change the role may not make.
     */
    private int taskStateId, assessmentId;
    private boolean updateWorkTicket;
    private String flag = "leader";
    /**
     * Attachment names parsed from the bean's comma-joined string, or the list returned by
     * AttachmentListActivity; its size drives the attachment count label.
     */
    private ArrayList<String> attachments;
    /**
     * Status and quota currently selected in the radio groups, in the server's string form; these
     * are the values the submit buttons send.
     */
    private String status, assessment;
    private View rootView;
    /**
     * -1 means the screen was not opened from a notice; any other value makes a successful task
     * query also remove that notice on the server.
     */
    private int noticeId = -1;
    private int taskId;
    /**
     * Assigned only inside updateUI, so the end-time click listener and date picker work only
     * after a non-null bean has been drawn.
     */
    private TextView tv_in_taskInfoActivity_of_endTime;
    private TextView tv_in_taskInfoActivity_of_taskContent;
    private TextView tv_in_taskInfoActivity_of_executor;
    private TextView tv_in_taskInfoActivity_of_taskTitle;

    /**
     * Binds the widgets that later methods touch and routes every button, the attachment row and
     * both radio groups to this fragment. It must run before updateUI, which writes to these
     * fields.
     */
    void init(View rootView) {
        btn_in_taskInfoActivity_of_submit_workTicket_number = (Button) rootView.findViewById(R.id.btn_in_taskInfoActivity_of_submit_workTicket_number);
        btn_in_taskInfoActivity_of_submit_taskState = (Button) rootView.findViewById(R.id.btn_in_taskInfoActivity_of_submit_taskState);
        btn_in_taskInfoActivity_of_update_taskProgress = (Button) rootView.findViewById(R.id.btn_in_taskInfoActivity_of_update_taskProgress);
        btn_in_taskInfoActivity_of_update_assessment = (Button) rootView.findViewById(R.id.btn_in_taskInfoActivity_of_update_assessment);
        rg_in_taskInfoActivity_of_taskState = (RadioGroup) rootView.findViewById(R.id.rg_in_taskInfoActivity_of_taskState);
        tv_in_taskInfoActivity_of_priority = (TextView) rootView.findViewById(R.id.tv_in_taskInfoActivity_of_priority);
        tv_in_taskInfoActivity_of_attachment = (TextView) rootView.findViewById(R.id.tv_in_taskInfoActivity_of_attachment);
        rg_in_taskInfoActivity_of_assessment = (RadioGroup) rootView.findViewById(R.id.rg_in_taskInfoActivity_of_assessment);
        et_in_taskInfoActivity_of_workTicket_number = (EditText) rootView.findViewById(R.id.et_in_taskInfoActivity_of_workTicket_number);
        et_in_taskInfoActivity_of_completionRatio = (EditText) rootView.findViewById(R.id.et_in_taskInfoActivity_of_completionRatio);
        rBtn_in_taskInfoActivity_of_none_assessment = (RadioButton) rootView.findViewById(R.id.rBtn_in_taskInfoActivity_of_none_assessment);
        rBtn_in_taskInfoActivity_of_bad_assessment = (RadioButton) rootView.findViewById(R.id.rBtn_in_taskInfoActivity_of_bad_assessment);
        rBtn_in_taskInfoActivity_of_good_assessment = (RadioButton) rootView.findViewById(R.id.rBtn_in_taskInfoActivity_of_good_assessment);
        btn_in_taskInfoActivity_of_submit_workTicket_number.setOnClickListener(this);
        btn_in_taskInfoActivity_of_submit_taskState.setOnClickListener(this);
        btn_in_taskInfoActivity_of_update_taskProgress.setOnClickListener(this);
        btn_in_taskInfoActivity_of_update_assessment.setOnClickListener(this);
        rootView.findViewById(R.id.ll_in_userCenterActivity_of_attachment).setOnClickListener(this);
        rg_in_taskInfoActivity_of_taskState.setOnCheckedChangeListener(this);
        rg_in_taskInfoActivity_of_assessment.setOnCheckedChangeListener(this);
    }

    /**
     * Reads the noticeId, updateWorkTicket and taskId extras from the host activity's intent;
     * absent extras leave the field defaults (-1, false, 0). taskId is the id every request sends,
     * so a missing extra makes requests target 0. The bean comes from the fragment arguments
     * instead.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity.getIntent().hasExtra("noticeId")) {
            noticeId = activity.getIntent().getIntExtra("noticeId", -1);
        }
        if (activity.getIntent().hasExtra("updateWorkTicket")) {
            updateWorkTicket = activity.getIntent().getBooleanExtra("updateWorkTicket", false);
        }
        if (activity.getIntent().hasExtra("taskId")) {
            taskId = activity.getIntent().getIntExtra("taskId", 0);
        }
        if (getArguments() != null) {
            taskInfoBean = getArguments().getParcelable("taskInfo");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The identity read relies on getArguments() being non-null. The role has to be known
        // before updateUI runs in onViewCreated, because updateUI chooses the enabled controls by
        // it.
        rootView = inflater.inflate(R.layout.fragment_task_info, null);
        identity = getArguments().getInt("identity", 0);
        init(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws the bean taken from the arguments; a null bean leaves the layout as inflated until
        // a query reply supplies one.
        updateUI(taskInfoBean, rootView);
    }

    /**
     * Fills the screen from a bean and sets which controls the role may use, then derives the
     * status and quota radio ids and local values. It is called with the argument bean and again
     * with each successful QUERY_TASK_INFO result. A null bean changes nothing.
     */
    private void updateUI(TaskInfoBean taskInfoBean, View rootView) {
        if (taskInfoBean != null) {
            ((TextView) rootView.findViewById(R.id.tv_in_taskInfoActivity_of_taskTitle)).setText(TextUtils.isEmpty(taskInfoBean.getTitle()) ? "" : taskInfoBean.getTitle());
            ((TextView) rootView.findViewById(R.id.tv_in_taskInfoActivity_of_taskContent)).setText("\t" + (TextUtils.isEmpty(taskInfoBean.getContent()) ? "" : taskInfoBean.getContent()));
            ((TextView) rootView.findViewById(R.id.tv_in_taskInfoActivity_of_executor)).setText(TextUtils.isEmpty(taskInfoBean.getLeader_name()) ? "" : taskInfoBean.getLeader_name());
            tv_in_taskInfoActivity_of_endTime = ((TextView) rootView.findViewById(R.id.tv_in_taskInfoActivity_of_endTime));
            tv_in_taskInfoActivity_of_endTime.setText(TextUtils.isEmpty(taskInfoBean.getEndtime()) ? "" : taskInfoBean.getEndtime());
            // A blank priority falls back to the default label, and a blank ticket or progress
            // falls back to "0".
            tv_in_taskInfoActivity_of_priority.setText(TextUtils.isEmpty(taskInfoBean.getPriority()) ? "普通" : taskInfoBean.getPriority());
            et_in_taskInfoActivity_of_workTicket_number.setText(TextUtils.isEmpty(taskInfoBean.getTicket()) ? "0" : taskInfoBean.getTicket());
            et_in_taskInfoActivity_of_completionRatio.setText(TextUtils.isEmpty(taskInfoBean.getProgress()) ? "0" : taskInfoBean.getProgress());
            // split with limit 0 drops trailing empty pieces but keeps inner ones: "a.pdf,b.pdf,"
            // gives 2 attachments, while "a,,b" gives 3, one of them an empty name.
            if (!TextUtils.isEmpty(taskInfoBean.getAttachment())) {
                attachments = new ArrayList<>(Arrays.asList(taskInfoBean.getAttachment().split(",", 0)));
            } else {
                attachments = new ArrayList<>();
            }
            tv_in_taskInfoActivity_of_attachment.setText(attachments.size() + "个附件");
            // Role 2: progress is editable and has its own update button, the ticket field is
            // locked, the ticket and status buttons are relabelled as apply actions, and the quota
            // button is hidden.
            if (identity == 2) {//执行者只能申请调整
                btn_in_taskInfoActivity_of_submit_workTicket_number.setText("申请调整");
                btn_in_taskInfoActivity_of_submit_taskState.setText("申请");
                btn_in_taskInfoActivity_of_update_taskProgress.setText("更新");
                et_in_taskInfoActivity_of_completionRatio.setEnabled(true);
                et_in_taskInfoActivity_of_workTicket_number.setEnabled(false);
                btn_in_taskInfoActivity_of_update_assessment.setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.ll_in_taskInfoActivity_of_watcher).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.tv_in_taskInfoActivity_of_watcher)).setText(taskInfoBean.getReader_name());
                rootView.findViewById(R.id.ll_in_userCenterActivity_of_attachment).setOnClickListener(this);
            } else if (identity == 1) {//leader更新
                priorityState = tv_in_taskInfoActivity_of_priority.getText().toString().trim();
                et_in_taskInfoActivity_of_completionRatio.setEnabled(false);
                et_in_taskInfoActivity_of_workTicket_number.setEnabled(true);
                btn_in_taskInfoActivity_of_update_assessment.setVisibility(View.VISIBLE);
                btn_in_taskInfoActivity_of_submit_workTicket_number.setVisibility(View.VISIBLE);
                btn_in_taskInfoActivity_of_submit_workTicket_number.setText("确定");
                btn_in_taskInfoActivity_of_submit_taskState.setText("确定");
                btn_in_taskInfoActivity_of_update_taskProgress.setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.ll_in_taskInfoActivity_of_watcher).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.tv_in_taskInfoActivity_of_watcher)).setText(taskInfoBean.getReader_name());
                rootView.findViewById(R.id.ll_in_userCenterActivity_of_attachment).setOnClickListener(this);
                rootView.findViewById(R.id.ll_in_userCenterActivity_of_priority).setOnClickListener(this);
                tv_in_taskInfoActivity_of_endTime.setOnClickListener(this);
            } else {//对于督促者，只能查看
                btn_in_taskInfoActivity_of_submit_taskState.setVisibility(View.INVISIBLE);
                btn_in_taskInfoActivity_of_update_taskProgress.setVisibility(View.INVISIBLE);
                et_in_taskInfoActivity_of_completionRatio.setEnabled(false);
                et_in_taskInfoActivity_of_workTicket_number.setEnabled(false);
                btn_in_taskInfoActivity_of_submit_workTicket_number.setVisibility(View.INVISIBLE);
                btn_in_taskInfoActivity_of_update_assessment.setVisibility(View.INVISIBLE);
            }
        }
        if (taskInfoBean == null) return;
        // Any status other than stopped or delay, including finished, maps to the normal radio;
        // getStatus() is expected to be non-null here.
        if (taskInfoBean.getStatus().equals("stopped")) {
            taskStateId = R.id.rBtn_in_taskInfoActivity_of_taskState_stopped;
            status = "stopped";
        } else if (taskInfoBean.getStatus().equals("delay")) {
            taskStateId = R.id.rBtn_in_taskInfoActivity_of_taskState_delay;
            status = "delay";
        } else {
            taskStateId = R.id.rBtn_in_taskInfoActivity_of_taskState_normal;
            status = "normal";
        }
        // Quota is compared with the literal first, so a null quota falls into the none branch.
        if ("差评".equals(taskInfoBean.getQuota())) {
            assessmentId = R.id.rBtn_in_taskInfoActivity_of_bad_assessment;
            assessment = "差评";
        } else if ("好评".equals(taskInfoBean.getQuota())) {
            assessmentId = R.id.rBtn_in_taskInfoActivity_of_good_assessment;
            assessment = "好评";
        } else {
            assessmentId = R.id.rBtn_in_taskInfoActivity_of_none_assessment;
            assessment = "无";
        }
        // check() fires onCheckedChanged. For roles allowed to edit, that sets status and
        // assessment to the same values just derived; for locked roles, it checks the same ids
        // again.
        rg_in_taskInfoActivity_of_taskState.check(taskStateId);//任务状态
        rg_in_taskInfoActivity_of_assessment.check(assessmentId);//任务评价
    }

    /**
     * Role 0 may change neither group, and role 2 may not change the quota; for them the stored id
     * is checked again. RadioGroup.check returns early when the id is already checked, so the
     * listener stops after one extra call. Otherwise the new choice only updates status or
     * assessment, and nothing is sent until a submit button is pressed.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getId()) {
            case R.id.rg_in_taskInfoActivity_of_taskState:
                if (identity == 0) {//对于督促者，不能改变任务状态
                    rg_in_taskInfoActivity_of_taskState.check(taskStateId);//任务状态
                } else {//改变任务状态
                    switch (checkedId) {
                        case R.id.rBtn_in_taskInfoActivity_of_taskState_normal:
                            status = "normal";
                            break;
                        case R.id.rBtn_in_taskInfoActivity_of_taskState_delay:
                            status = "delay";
                            break;
                        case R.id.rBtn_in_taskInfoActivity_of_taskState_stopped:
                            status = "stopped";
                            break;
                    }
                }
                break;
            case R.id.rg_in_taskInfoActivity_of_assessment:
                //对于督促者和执行者，不能改变任务评价
                if (identity == 0 || identity == 2) {
                    rg_in_taskInfoActivity_of_assessment.check(assessmentId);//任务评价
                } else {//改变任务评价
                    switch (checkedId) {
                        case R.id.rBtn_in_taskInfoActivity_of_none_assessment:
                            assessment = "无";
                            break;
                        case R.id.rBtn_in_taskInfoActivity_of_bad_assessment:
                            assessment = "差评";
                            break;
                        case R.id.rBtn_in_taskInfoActivity_of_good_assessment:
                            assessment = "好评";
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Dispatches every clickable view; the submit buttons set key and value and then pick the
     * request by role. For example, role 1 pressing the ticket button with "12" typed sends
     * updateTask with key ticket and value 12, then the ticket confirmation. Role 2 sends only the
     * apply request, which carries no count.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_in_userCenterActivity_of_priority:
                Intent priorityIntent = new Intent(getActivity(), PriorityActivity.class);
                priorityIntent.putExtra("priority", priorityState);
                startActivityForResult(priorityIntent, CHOOSE_TASK_PRIORITY);
                break;
            case R.id.ll_in_userCenterActivity_of_attachment:
                toAttachmentActivity();
                break;
            case R.id.tv_in_taskInfoActivity_of_endTime:
                // The picker starts from the shown end time and reports the chosen value through
                // callBack, which sends it as endtime.
                DateTimePickDialogUtil dateTimePickDialogUtil = new DateTimePickDialogUtil(getActivity(), tv_in_taskInfoActivity_of_endTime.getText().toString().trim());
                dateTimePickDialogUtil.dateTimePicKDialog(tv_in_taskInfoActivity_of_endTime);
                dateTimePickDialogUtil.setCallBack(this);
                break;
            case R.id.btn_in_taskInfoActivity_of_submit_workTicket_number:
                // Roles other than 1 and 2 send nothing here; for the read-only role the button is
                // also hidden.
                switch (identity) {
                    case 1://更新任务工单数量
                        key = "ticket";
                        value = et_in_taskInfoActivity_of_workTicket_number.getText().toString().trim();
                        updateTask();
                        updateWorkTicket();//确认更新工单
                        break;
                    case 2://申请调整工单
                        requestUpdateWorkTicket();//申请调整工单
                        break;
                }
                break;
            case R.id.btn_in_taskInfoActivity_of_submit_taskState://更新任务状态
                // key and value are set before the role switch, so the role 2 path also leaves
                // them as status; requestUpdateTaskStatus reads the status field directly.
                key = "status";
                value = status;
                switch (identity) {
                    case 1:
                        updateTask();
                        updateTaskStatus();//更新任务状态
                        break;
                    case 2:
                        requestUpdateTaskStatus();//申请更新
                        break;
                }
                break;
            case R.id.btn_in_taskInfoActivity_of_update_taskProgress:
                // The progress text is sent as typed, with no range check here, so an empty field
                // sends an empty value.
                key = "progress";
                value = et_in_taskInfoActivity_of_completionRatio.getText().toString().trim();
                updateTask();//更新任务
                break;
            case R.id.btn_in_taskInfoActivity_of_update_assessment:
                key = "quota";
                // assessment holds the server string for the selected quota radio, for example
                // "好评" once the good radio is checked.
                value = assessment;
                updateTask();
                break;
        }
    }

    /**
     * Opens the attachment list with the current names, role and task id; the edited list comes
     * back through onActivityResult under UPDATE_TASK_ATTACHMENT.
     */
    public void toAttachmentActivity() {
        Intent intent = new Intent(getActivity(), AttachmentListActivity.class);
        intent.putStringArrayListExtra("attachments", attachments);
        intent.putExtra("identity", identity);
        intent.putExtra("taskId", taskId);
        startActivityForResult(intent, UPDATE_TASK_ATTACHMENT);
    }

    /**
     * Only RESULT_OK results are handled, and data is treated as non-null then. A chosen priority
     * is sent at once through updateTask, while its label waits for the server's reply in
     * onSucceed. A returned attachment list only refreshes the local list and count, with no
     * request from here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_TASK_PRIORITY:
                    if (data.hasExtra("priorityKey")) {
                        priorityState = data.getStringExtra("priorityKey");
                        key = "priority";
                        value = priorityState;
                        updateTask();
                    }
                    break;
                case UPDATE_TASK_ATTACHMENT:
                    if (data.hasExtra("attachments")) {
                        attachments = data.getStringArrayListExtra("attachments");
                        tv_in_taskInfoActivity_of_attachment.setText(attachments.size() + "个附件");
                    }
                    break;
            }
        }
    }

    /**
     * Replies whose code is not 0 reach only the base class. Branches read key and value as they
     * stand when the reply arrives, so they reflect the most recent edit action.
     */
    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        if (response.get().getCode() == 0)
            switch (what) {
                case UPDATE_WORK_TICKET:
                    Toast.show(response.get().getInfo());
                    break;
                case QUERY_TASK_INFO:
                    // A screen opened from a notice removes that notice without a dialog and sets
                    // the host's result to OK.
                    if (noticeId != -1) {
                        removeNoticeMsg(false);
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                    // Stopped and finished tasks are shown by StoppedTaskInfoActivity instead, and
                    // this host closes. Other statuses redraw this screen with the fresh bean.
                    TaskInfoBean taskInfoBean = JSON.parseObject(response.get().getData(), TaskInfoBean.class);
                    if (taskInfoBean.getStatus().equals("stopped") || taskInfoBean.getStatus().equals("finished")) {
                        Intent intent = new Intent();
                        intent.putExtra("taskInfo", taskInfoBean);
                        intent.setClass(getActivity(), StoppedTaskInfoActivity.class);
                        startActivity(intent);
                        getActivity().finish();

                    } else {
                        updateUI(taskInfoBean, rootView);
                    }
                    break;
                case UPDATE_TASK_INFO:
                    // The priority label changes only after the server accepts the new value. A
                    // stopped status sets the host result to OK but keeps the screen open.
                    if ("priority".equals(key))
                        tv_in_taskInfoActivity_of_priority.setText(priorityState);
                    if ("status".equals(key) && value.equals("stopped")) getActivity().setResult(Activity.RESULT_OK);
                    break;
                case APPLY_FOR_ACCEPTANCE:
                    Toast.show(response.get().getInfo());
                    break;
                // Accepting a task shows the server's message, then closes the host with
                // RESULT_OK.
                case ACCEPT_FOR_ACCEPTANCE:
                    Toast.show(response.get().getInfo());
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    break;
                case UPDATE_TASK_STATUS:
                    // The role 1 status confirmation closes the host when the submitted status is
                    // stopped; onClick sends this request right after the updateTask call for the
                    // same click.
                    if ("status".equals(key) && value.equals("stopped")) getActivity().finish();
                    break;
            }
    }

    /**
     * Deletes the notice given by noticeId on the server. The request is stored in
     * updateWorkTicketRequest, so onDetach cancels it through that field, and showDialog is passed
     * straight to CallServer.
     */
    public void removeNoticeMsg(boolean showDialog) {
        updateWorkTicketRequest = new BaseJsonRequest(URL.URL_GET_REMOVE_MESSAGE);
        updateWorkTicketRequest.add("user", SharedPreferencesManager.getInstance().getId());
        updateWorkTicketRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        updateWorkTicketRequest.add("id", noticeId);
        CallServer.getRequestInstance().add(getActivity(), REMOVE_MESSAGE_REQUEST, updateWorkTicketRequest, this, false, showDialog);
    }

    /**
     * 请求更新工单数量
     */
    public void requestUpdateWorkTicket() {
        // Like every request here, it sends the user id and stored secret from
        // SharedPreferencesManager together with the task id; the count itself is not sent.
        updateWorkTicketRequest = new BaseJsonRequest(URL.URL_GET_REQUEST_TICKET);
        updateWorkTicketRequest.add("user", SharedPreferencesManager.getInstance().getId());
        updateWorkTicketRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        updateWorkTicketRequest.add("id", taskId);
        CallServer.getRequestInstance().add(getActivity(), UPDATE_WORK_TICKET_REQUEST, updateWorkTicketRequest, this, false, true);
    }

    /**
     * 更新工单数量
     */
    public void updateWorkTicket() {
        // Held only in a local variable, so onDetach has no reference to cancel it. A successful
        // reply shows the server's message.
        Request<BaseResultBean> request = new BaseJsonRequest(URL.URL_GET_ENSURE_UPDATE_TICKET);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        request.add("id", taskId);
        CallServer.getRequestInstance().add(getActivity(), UPDATE_WORK_TICKET, request, this, false, true);
    }

    /**
     * 申请任务状态
     */
    public void requestUpdateTaskStatus() {
        // Sends the locally selected status, so the application carries role 2's radio choice.
        updateTaskStatusRequest = new BaseJsonRequest(URL.URL_GET_REQUEST_TASK_STATUS);
        updateTaskStatusRequest.add("user", SharedPreferencesManager.getInstance().getId());
        updateTaskStatusRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        updateTaskStatusRequest.add("id", taskId);
        updateTaskStatusRequest.add("status", status);
        CallServer.getRequestInstance().add(getActivity(), UPDATE_TASK_STATUS_REQUEST, updateTaskStatusRequest, this, false, true);
    }

    /**
     * 更新任务状态
     */
    public void updateTaskStatus() {
        // Carries only the task id; the new status itself travels in the updateTask call that
        // onClick sends just before it.
        updateTaskStatusRequest = new BaseJsonRequest(URL.URL_GET_ENSURE_UPDATE_TASK_STATUS);
        updateTaskStatusRequest.add("user", SharedPreferencesManager.getInstance().getId());
        updateTaskStatusRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        updateTaskStatusRequest.add("id", taskId);
        CallServer.getRequestInstance().add(getActivity(), UPDATE_TASK_STATUS, updateTaskStatusRequest, this, false, true);
    }

    /**
     * Tagged APPLY_FOR_ACCEPTANCE, whose successful reply only shows the server's info message.
     */
    public void applyForAcceptance() {
        applyRequest = new BaseJsonRequest(URL.URL_GET_REQUEST_TASK_ACCEPTANCE);
        applyRequest.add("user", SharedPreferencesManager.getInstance().getId());
        applyRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        applyRequest.add("id", taskId);
        CallServer.getRequestInstance().add(getActivity(), APPLY_FOR_ACCEPTANCE, applyRequest, this, false, true);
    }

    /**
     * 督促者验收任务
     */
    public void acceptance() {
        // A successful reply shows the info, sets RESULT_OK and finishes the host.
        acceptanceRequest = new BaseJsonRequest(URL.URL_GET_ENSURE_TASK_ACCEPTANCE);
        acceptanceRequest.add("user", SharedPreferencesManager.getInstance().getId());
        acceptanceRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        acceptanceRequest.add("id", taskId);
        CallServer.getRequestInstance().add(getActivity(), ACCEPT_FOR_ACCEPTANCE, acceptanceRequest, this, false, true);
    }

    /**
     * The reply goes to the QUERY_TASK_INFO branch, which either redraws the screen or hands over
     * to StoppedTaskInfoActivity, removing the notice first when noticeId is set.
     */
    public void queryTask() {
        queryRequest = new BaseJsonRequest(URL.URL_GET_QUERY_TICKET_INFO);
        queryRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        queryRequest.add("id", taskId);
        CallServer.getRequestInstance().add(getActivity(), QUERY_TASK_INFO, queryRequest, this, false, true);
    }

    /**
     * Generic single-field update. It sends key and value as they stand when called, with the task
     * under tid rather than id, and onSucceed handles the reply under UPDATE_TASK_INFO.
     */
    public void updateTask() {
        updateTaskRequest = new BaseJsonRequest(URL.URL_GET_UPDATE_TICKET_INFO);
        updateTaskRequest.add("user", SharedPreferencesManager.getInstance().getId());
        updateTaskRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        updateTaskRequest.add("tid", taskId);
        updateTaskRequest.add("key", key);
        updateTaskRequest.add("value", value);
        CallServer.getRequestInstance().add(getActivity(), UPDATE_TASK_INFO, updateTaskRequest, this, false, true);
    }

    /**
     * Cancels the requests still stored in fields. Each field holds only the latest request of its
     * kind, so an earlier request replaced in the same field is not reached here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (queryRequest != null) queryRequest.cancel();
        if (updateTaskRequest != null) updateTaskRequest.cancel();
        if (acceptanceRequest != null) acceptanceRequest.cancel();
        if (applyRequest != null) applyRequest.cancel();
        if (updateTaskStatusRequest != null) updateTaskStatusRequest.cancel();
        if (updateWorkTicketRequest != null) updateWorkTicketRequest.cancel();
    }

    /**
     * The date picker calls this with the chosen end time as the first argument, which must be
     * present; its string form is sent as endtime.
     */
    @Override
    public void callBack(Object... objects) {
        key = "endtime";
        value = objects[0].toString();
        updateTask();
    }
}
