/*
 * Lists the tasks of one member and lets the user open any of them. initData reads the "memberId"
 * and "id" extras and wires the adapter before making the first query. The same query runs again
 * on every pull-down refresh. Each successful reply replaces the whole list, and both success and
 * failure end the refresh indicator. Tapping a task opens TaskInfoActivity with its id. onDestroy
 * cancels the latest query.
 */
package com.gartavio.naoban.activity.workspace.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.adapter.TaskListAdapter;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.PagerDataBean;
import com.gartavio.naoban.bean.TaskInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.Arrays;
import java.util.List;

/**
 * 成员任务列表
 */
public class MemberTaskListActivity extends BaseActivity {
    // 查询添加好友信息结果码 the result code which is to query personal friend message.
    private static final int QUERY_ADD_FRIEND_MESSAGE_WHAT = 0;
    // 查询任务列表
    private static final int QUERY_MEMBER_TASK_LIST = 1;
    private Button btn_in_memberTaskListActivity_of_back;
    private Button btn_in_memberTaskListActivity_of_ensure;
    private TextView tv_in_memberTaskListActivity_of_title;
    private PtrRecyclerView rv_in_memberTaskListActivity_of_contact;
    private TaskListAdapter<TaskInfoBean> taskListAdapter;
    private Request<BaseResultBean> listMemberTaskRequest;
    /**
     * Fixed at 1 and sent as "type" with every query.
     */
    int type = 1;
    String memberId;
    /**
     * Stays null when the "id" extra is absent, and is then sent as null.
     */
    String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_task_list);
        initView();
        initData();
    }

    /**
     * Only finds the views and sets the title; the list itself is wired in initData.
     */
    private void initView() {

        btn_in_memberTaskListActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_memberTaskListActivity_of_ensure = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_memberTaskListActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        rv_in_memberTaskListActivity_of_contact = (PtrRecyclerView) findViewById(R.id.rv_in_memberTaskListActivity_of_contact);


        tv_in_memberTaskListActivity_of_title.setText("任务列表");

    }

    /**
     * The adapter and layout manager are attached before queryTaskList, so the reply always has a
     * list to fill.
     */
    private void initData() {
        if (getIntent().hasExtra("memberId")) {
            memberId = getIntent().getStringExtra("memberId");

        }
        if (getIntent().hasExtra("id")) {
            // Reads the extra as an Object, so an int extra 42 and a string extra "42" both become
            // "42".
            id = String.valueOf(getIntent().getExtras().get("id"));

        }
        taskListAdapter = new TaskListAdapter<TaskInfoBean>(BaseApplication.getInstance());
        taskListAdapter.setOnItemClickListener(this);
        LinearLayoutManager manger = new LinearLayoutManager(this);
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_memberTaskListActivity_of_contact.setLayoutManager(manger);
        rv_in_memberTaskListActivity_of_contact.setAdapter(taskListAdapter);

        // Only pull-down refresh is enabled, which is why onPullUpToRefresh adds nothing.
        rv_in_memberTaskListActivity_of_contact.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        rv_in_memberTaskListActivity_of_contact.setOnRefreshListener(this);

        btn_in_memberTaskListActivity_of_back.setOnClickListener(this);
        queryTaskList(true);
    }

    @Override
    public void onItemClick(int position, Object data) {
        Intent intent = new Intent();
        // Every item in this adapter is a TaskInfoBean, so the cast holds for any click.
        intent.putExtra("taskId", ((TaskInfoBean) data).getId());
        intent.setClass(this, TaskInfoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        BaseResultBean result = response.get();
        // what is not checked, so every successful response here is taken as a task list page. A
        // non-zero code leaves the list as it was and only ends the refresh indicator.
        if (result.getCode() == 0) {
            // Parses in two steps: the data string into a page bean, then that page's list, turned
            // back into JSON text, into a TaskInfoBean array.
            PagerDataBean pagerDataBean = JSON.parseObject(result.getData(), PagerDataBean.class);
            List<TaskInfoBean> list = Arrays.asList(JSON.parseObject(pagerDataBean.getList().toString(), TaskInfoBean[].class));
            // The whole list is replaced, not appended to, so a refresh never duplicates tasks.
            taskListAdapter.replaceDatas(list);
            taskListAdapter.notifyDataSetChanged();
        }
        rv_in_memberTaskListActivity_of_contact.onRefreshComplete();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        // Ending the refresh here too stops the pull indicator from spinning after a network
        // error.
        rv_in_memberTaskListActivity_of_contact.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        super.onPullDownToRefresh(refreshView);
        // A pull-down refresh also shows the wait dialog, as the first load does.
        queryTaskList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        super.onPullUpToRefresh(refreshView);


    }

    /**
     * Builds a new request on each call and keeps it in the field, so onDestroy can cancel only
     * the most recent one.
     */
    private void queryTaskList(boolean isShowDialog) {
        listMemberTaskRequest = new BaseJsonRequest(URL.URL_GET_LIST_MEMBER_TASK);
        listMemberTaskRequest.add("user", SharedPreferencesManager.getInstance().getId());
        listMemberTaskRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        listMemberTaskRequest.add("type", type);
        listMemberTaskRequest.add("id", id);
        listMemberTaskRequest.add("member", memberId);
        CallServer.getRequestInstance().add(this, QUERY_MEMBER_TASK_LIST, listMemberTaskRequest, this, false, isShowDialog);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is null only if no query was ever made.
        if (listMemberTaskRequest != null) {
            listMemberTaskRequest.cancel();
        }
    }
}
