package com.gartavio.naoban.activity.workspace.task;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.fragment.TaskInfoFragment;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.TaskInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

public class TaskInfoActivity extends BaseActivity {

    private TaskInfoFragment taskInfoFragment;
    private StoppedTaskInfoFragment stoppedTaskInfoFragment;
    private TextView tv_in_taskInfoActivity_of_title;
    private Button btn_in_taskInfoActivity_of_back;
    private Button btn_in_taskInfoActivity_of_submit;

    private static final int APPLY_FOR_ACCEPTANCE = 1;
    private static final int QUERY_TASK_INFO = 2;
    private static final int ACCEPT_FOR_ACCEPTANCE = 4;
    private static final int UPDATE_TASK_STATUS = 5;
    private static final int UPDATE_TASK_INFO = 111;
    private static final int REMOVE_MESSAGE_REQUEST = 8;
    private PopupWindow popupWindow;
    private int noticeId = -1;

    private int taskId;

    private RestRequest<BaseResultBean> applyRequest;
    private RestRequest<BaseResultBean> acceptanceRequest;
    private RestRequest<BaseResultBean> queryRequest;
    private RestRequest<BaseResultBean> updateTaskRequest;
    private RestRequest<BaseResultBean> removeNoticeRequest;


    public class TaskLoop{
        public static final String NONE = "none";
        public static final String DAY = "day";
        public static final String WEEK = "week";
        public static final String MONTH = "month";
        public static final String YEAR = "year";
    }

    public class TaskStatus{
        public static final String NORMAL = "normal";
        public static final String FINISHED = "finished";
        public static final String STOPPED = "stopped";
        public static final String DELAY = "delay";
        public static final String WAITE_ACCEPTANCE = "waite_acceptance";
        public static final String ALL = "all";
        public static final String DOING = "doing";
    }

    public class Assess{
        public static final String GOOD = "好评";
        public static final String BAD = "差评";
        public static final String NONE = "无";
    }

    private FrameLayout fl_of_task_info;
    private int identity;
    private boolean author;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_info);
        btn_in_taskInfoActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_taskInfoActivity_of_submit = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_taskInfoActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        if (getIntent().hasExtra("noticeId")){
            noticeId = getIntent().getIntExtra("noticeId",-1);
        }

        if (getIntent().hasExtra("author")) {
            author = getIntent().getBooleanExtra("author",false);
        }
        if (getIntent().hasExtra("taskId")){
            taskId = getIntent().getIntExtra("taskId",0);
            queryTask();
        }
        tv_in_taskInfoActivity_of_title.setText("任务详情");
        btn_in_taskInfoActivity_of_back.setOnClickListener(this);
        btn_in_taskInfoActivity_of_submit.setOnClickListener(this);
        btn_in_taskInfoActivity_of_submit.setPadding(0,0,0,0);
        btn_in_taskInfoActivity_of_submit.setVisibility(View.VISIBLE);
    }

    private String taskStatus;
    private void updateUI(TaskInfoBean task) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putParcelable("taskInfo", task);

        // 2 = leader, 1 = author, 0 = other
        if (SharedPreferencesManager.getInstance().getId().equals(task.getLeader())){
            identity = 2;
        }else if (SharedPreferencesManager.getInstance().getId().equals(task.getAuthor())){
            identity = 1;
        }else {
            identity = 0;
        }
        if (task.getLeader().equals(task.getAuthor()) && SharedPreferencesManager.getInstance().getId().equals(task.getLeader())){
            if (author) {
                identity = 1;
            } else {
                identity = 2;
            }
        }

        taskStatus = task.getStatus();
        switch (taskStatus){
            case TaskStatus.NORMAL:
            case TaskStatus.DELAY:
                if (identity == 2){
                    btn_in_taskInfoActivity_of_submit.setText("申请验收");
                } else if (identity == 1){
                    btn_in_taskInfoActivity_of_submit.setVisibility(View.GONE);
                }else {
                    btn_in_taskInfoActivity_of_submit.setVisibility(View.GONE);
                }
                loadTaskFragment(transaction,bundle);
                break;
            case TaskStatus.FINISHED:
            case TaskStatus.STOPPED:
                loadStoppedTaskFragment(transaction,bundle);
                break;
            case TaskStatus.WAITE_ACCEPTANCE:
                if (identity == 2){
                    btn_in_taskInfoActivity_of_submit.setText("待验收");
                }else if (identity == 1) {
                    btn_in_taskInfoActivity_of_submit.setText("验收");
                    btn_in_taskInfoActivity_of_submit.setVisibility(View.VISIBLE);
                }else {
                    btn_in_taskInfoActivity_of_submit.setVisibility(View.GONE);
                }
                loadTaskFragment(transaction,bundle);
                break;
        }
    }

    private void loadTaskFragment(FragmentTransaction transaction,Bundle bundle){
        if (taskInfoFragment == null){
            taskInfoFragment = new TaskInfoFragment();
        }
        bundle.putInt("identity",identity);
        taskInfoFragment.setArguments(bundle);
        transaction.replace(R.id.fl_of_task_info,taskInfoFragment).commit();
    }

    private void loadStoppedTaskFragment(FragmentTransaction transaction,Bundle bundle){
        btn_in_taskInfoActivity_of_submit.setVisibility(View.GONE);
        if (stoppedTaskInfoFragment == null){
            stoppedTaskInfoFragment = new StoppedTaskInfoFragment();
        }
        stoppedTaskInfoFragment.setArguments(bundle);
        transaction.replace(R.id.fl_of_task_info,stoppedTaskInfoFragment).commit();
    }

    public void showPopupWindow(View anchor) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_of_popupwindow_in_task_info, null);
        contentView.findViewById(R.id.btn_in_popuwindow_of_accept).setOnClickListener(this);
        contentView.findViewById(R.id.btn_in_popuwindow_of_refused).setOnClickListener(this);
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_of_bottom_window));
        popupWindow.showAsDropDown(anchor);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_in_popuwindow_of_accept:
                popupWindow.dismiss();
                acceptance();
                break;
            case R.id.btn_in_popuwindow_of_refused:
                popupWindow.dismiss();
                updateTask();
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                if (identity == 1) {
                    showPopupWindow(v);
                    break;
                }else if (identity == 2 && !taskStatus.equals(TaskStatus.WAITE_ACCEPTANCE)){
                    showAlertDialog();
                    break;
                }
        }
    }


    void showAlertDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.string_of_add_attachment))
                .setPositiveButton(R.string.depart_superior_title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        taskInfoFragment.toAttachmentActivity();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyForAcceptance();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (taskInfoFragment != null) {
            taskInfoFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (stoppedTaskInfoFragment != null) {
            stoppedTaskInfoFragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        if (response.get().getCode() == 0) {
            switch (what) {
                case QUERY_TASK_INFO:
                    if (noticeId != -1) {
                        removeNoticeMsg(false);
                        setResult(RESULT_OK);
                    }
                    TaskInfoBean taskInfo = JSON.parseObject(response.get().getData(), TaskInfoBean.class);
                    if (taskInfo.getStatus().equals(TaskStatus.STOPPED)||taskInfo.getStatus().equals(TaskStatus.FINISHED)){
                        Intent intent = new Intent();
                        intent.putExtra("taskInfo",taskInfo);
                        intent.setClass(this,StoppedTaskInfoActivity.class);
                        startActivity(intent);
                        finish();
                    }else {
                        updateUI(taskInfo);
                    }
                    break;

                case APPLY_FOR_ACCEPTANCE:
                    Toast.show(response.get().getInfo());
                    setResult(RESULT_OK);
                    finish();
                    break;
                case ACCEPT_FOR_ACCEPTANCE:
                    Toast.show(response.get().getInfo());
                    setResult(RESULT_OK);
                    finish();
                    break;

                case UPDATE_TASK_INFO:
                    Toast.show("验收已拒绝！");
                    finish();
                    break;
            }
        }
    }

    public void removeNoticeMsg(boolean showDialog) {
        removeNoticeRequest = new BaseJsonRequest(URL.URL_GET_REMOVE_MESSAGE);
        removeNoticeRequest.add("user", SharedPreferencesManager.getInstance().getId());
        removeNoticeRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        removeNoticeRequest.add("id", noticeId);
        CallServer.getRequestInstance().add(this, REMOVE_MESSAGE_REQUEST, removeNoticeRequest, this, false, showDialog);
    }

    public void applyForAcceptance(){
        applyRequest = new BaseJsonRequest(URL.URL_GET_REQUEST_TASK_ACCEPTANCE);
        applyRequest.add("user",SharedPreferencesManager.getInstance().getId());
        applyRequest.add("password",SharedPreferencesManager.getInstance().getSecrete());
        applyRequest.add("id",taskId);
        CallServer.getRequestInstance().add(this,APPLY_FOR_ACCEPTANCE,applyRequest,this,false,true);
    }

    public void acceptance(){
        acceptanceRequest = new BaseJsonRequest(URL.URL_GET_ENSURE_TASK_ACCEPTANCE);
        acceptanceRequest.add("user",SharedPreferencesManager.getInstance().getId());
        acceptanceRequest.add("password",SharedPreferencesManager.getInstance().getSecrete());
        acceptanceRequest.add("id",taskId);
        CallServer.getRequestInstance().add(this,ACCEPT_FOR_ACCEPTANCE,acceptanceRequest,this,false,true);
    }

    public void queryTask(){
        queryRequest = new BaseJsonRequest(URL.URL_GET_QUERY_TICKET_INFO);
        queryRequest.add("user",SharedPreferencesManager.getInstance().getId());
        queryRequest.add("password",SharedPreferencesManager.getInstance().getSecrete());
        queryRequest.add("id",taskId);
        CallServer.getRequestInstance().add(this,QUERY_TASK_INFO,queryRequest,this,false,true);
    }

    public void updateTask(){
        updateTaskRequest = new BaseJsonRequest(URL.URL_GET_UPDATE_TICKET_INFO);
        updateTaskRequest.add("user", SharedPreferencesManager.getInstance().getId());
        updateTaskRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        updateTaskRequest.add("tid", taskId);
        updateTaskRequest.add("key", "status");
        updateTaskRequest.add("value", "normal");
        CallServer.getRequestInstance().add(this, UPDATE_TASK_INFO, updateTaskRequest, this, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queryRequest != null) {
            queryRequest.cancel();
        }
        if (acceptanceRequest != null) {
            acceptanceRequest.cancel();
        }
        if (applyRequest != null) {
            applyRequest.cancel();
        }
        if (removeNoticeRequest != null) {
            removeNoticeRequest.cancel();
        }
    }
}
