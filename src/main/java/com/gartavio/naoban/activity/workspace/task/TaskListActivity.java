/*
 * Shows a paged, pull-to-refresh list of tasks filtered by two choices: a status ("doing",
 * "finished", "stopped") picked in the radio group, and a relation (mine = 1, 2 or 3) picked by
 * three buttons. Every filter change, every RESULT_OK return from the add or detail screen and
 * every pull-down goes through onPullDownToRefresh, which resets paging in initForQuery and calls
 * queryTaskList. A pull-up asks for the next page instead. The reply reaches onSucceed, which
 * appends or replaces adapter rows according to isLoadMoreOrRefresh and turns off pulling from the
 * end once the loaded count reaches the server's total.
 */
package com.gartavio.naoban.activity.workspace.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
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
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.util.Arrays;
import java.util.List;

public class TaskListActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Used both as the network what code for list queries and as the request code for the task
     * detail screen.
     */
    private static final int QUERY_TASK_LIST = 0;

    private static final int ADD_TASK = 1;

    private static final int QUERY_TASK_INFO = 0;

    private Button btn_in_taskListActivity_of_back;
    private Button btn_in_taskListActivity_of_add;
    private Button btn_in_taskListActivity_of_publish;
    private RadioButton rBtn_in_taskListActivity_of_taskState_doing;
    private RadioButton rBtn_in_taskListActivity_of_taskState_finished;
    private RadioButton rBtn_in_taskListActivity_of_taskState_stopped;
    private RadioGroup rg_in_taskListActivity_of_title;
    private PtrRecyclerView rv_in_taskListActivity_of_tasks;

    private TaskListAdapter<TaskInfoBean> taskListAdapter;
    private RestRequest<BaseResultBean> queryTaskListRequest;
    /**
     * True while the current query is a pull-up for the next page, false for a reload from page 1.
     * It is read by initForQuery, onSucceed and onFailed, so it must be set before initForQuery
     * runs.
     */
    private boolean isLoadMoreOrRefresh;
    private Button btn_in_taskListActivity_of_doing;
    private Button btn_in_taskListActivity_of_copy;

    /**
     * Rows received since the last reload; onSucceed compares it with the server's total to decide
     * whether more pages exist.
     */
    private int totalSize = 0;
    /**
     * Page number sent as "page"; it starts at 1 and is raised by one per pull-up.
     */
    private int requestPage = 1;

    /**
     * Sent as "status"; onClick sets it from the chosen radio button.
     */
    private String taskStatus = "doing";

    private int mine = 2;//1是自己发布的，2是正在做的（即指派的），3是抄送的

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        btn_in_taskListActivity_of_back = (Button) findViewById(R.id.btn_in_taskListActivity_of_back);
        btn_in_taskListActivity_of_add = (Button) findViewById(R.id.btn_in_taskListActivity_of_add);

        rBtn_in_taskListActivity_of_taskState_doing = (RadioButton) findViewById(R.id.rBtn_in_taskListActivity_of_taskState_doing);
        rBtn_in_taskListActivity_of_taskState_finished = (RadioButton) findViewById(R.id.rBtn_in_taskListActivity_of_taskState_finished);
        rBtn_in_taskListActivity_of_taskState_stopped = (RadioButton) findViewById(R.id.rBtn_in_taskListActivity_of_taskState_stopped);
        rg_in_taskListActivity_of_title = (RadioGroup) findViewById(R.id.rg_in_taskListActivity_of_title);
        // The doing button is checked before the change listener is attached below, so
        // onCheckedChanged does not run for this start state. The adapter type DOING set further
        // down matches it.
        rg_in_taskListActivity_of_title.check(R.id.rBtn_in_taskListActivity_of_taskState_doing);

        rv_in_taskListActivity_of_tasks = (PtrRecyclerView) findViewById(R.id.rv_in_taskListActivity_of_tasks);

        btn_in_taskListActivity_of_doing = (Button) findViewById(R.id.btn_in_taskListActivity_of_doing);
        btn_in_taskListActivity_of_doing.setOnClickListener(this);

        btn_in_taskListActivity_of_publish = (Button) findViewById(R.id.btn_in_taskListActivity_of_publish);
        btn_in_taskListActivity_of_publish.setOnClickListener(this);

        btn_in_taskListActivity_of_copy = (Button) findViewById(R.id.btn_in_taskListActivity_of_copy);
        btn_in_taskListActivity_of_copy.setOnClickListener(this);
        // Marks the doing button as chosen, to match the starting value mine = 2.
        btn_in_taskListActivity_of_doing.setSelected(true);


        taskListAdapter = new TaskListAdapter<>(getApplicationContext());
        taskListAdapter.setOnItemClickListener(this);
        taskListAdapter.setTaskType(TaskListAdapter.TaskType.DOING);

        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_taskListActivity_of_tasks.setLayoutManager(manager);
        rv_in_taskListActivity_of_tasks.setAdapter(taskListAdapter);
        rv_in_taskListActivity_of_tasks.setOnRefreshListener(this);

        btn_in_taskListActivity_of_back.setOnClickListener(this);
        btn_in_taskListActivity_of_add.setOnClickListener(this);
        // Each radio tap reaches two handlers. onCheckedChanged changes the adapter type and
        // empties the rows, and onClick sets taskStatus and reloads.
        rg_in_taskListActivity_of_title.setOnCheckedChangeListener(this);
        rBtn_in_taskListActivity_of_taskState_doing.setOnClickListener(this);
        rBtn_in_taskListActivity_of_taskState_finished.setOnClickListener(this);
        rBtn_in_taskListActivity_of_taskState_stopped.setOnClickListener(this);
        // isLoadMoreOrRefresh is still false here, so this sets page 1 and totalSize 0 before the
        // first load, which shows the dialog.
        initForQuery();
        queryTaskList(true);
    }

    @Override
    public void onClick(View v) {
        // The three relation buttons work as a hand-made radio set: each sets mine, marks only
        // itself selected and reloads from page 1. The status cases only set taskStatus; the
        // adapter type is switched in onCheckedChanged.
        switch (v.getId()) {
            case R.id.btn_in_taskListActivity_of_doing:
                mine = 2;
                btn_in_taskListActivity_of_doing.setSelected(true);
                btn_in_taskListActivity_of_publish.setSelected(false);
                btn_in_taskListActivity_of_copy.setSelected(false);
                onPullDownToRefresh(rv_in_taskListActivity_of_tasks);
                break;
            case R.id.btn_in_taskListActivity_of_publish:
                mine = 1;
                btn_in_taskListActivity_of_doing.setSelected(false);
                btn_in_taskListActivity_of_publish.setSelected(true);
                btn_in_taskListActivity_of_copy.setSelected(false);
                onPullDownToRefresh(rv_in_taskListActivity_of_tasks);
                break;
            case R.id.btn_in_taskListActivity_of_copy:
                mine = 3;
                btn_in_taskListActivity_of_doing.setSelected(false);
                btn_in_taskListActivity_of_publish.setSelected(false);
                btn_in_taskListActivity_of_copy.setSelected(true);
                onPullDownToRefresh(rv_in_taskListActivity_of_tasks);
                break;
            case R.id.btn_in_taskListActivity_of_back:
                finish();
                break;
            case R.id.rBtn_in_taskListActivity_of_taskState_doing:
                taskStatus = "doing";
                onPullDownToRefresh(rv_in_taskListActivity_of_tasks);
                break;
            case R.id.rBtn_in_taskListActivity_of_taskState_finished:
                taskStatus = "finished";
                onPullDownToRefresh(rv_in_taskListActivity_of_tasks);
                break;
            case R.id.rBtn_in_taskListActivity_of_taskState_stopped:
                taskStatus = "stopped";
                onPullDownToRefresh(rv_in_taskListActivity_of_tasks);
                break;
            case R.id.btn_in_taskListActivity_of_add:
                Intent intent = new Intent(TaskListActivity.this, AddTaskActivity.class);
                // A RESULT_OK return from the add screen reloads the list in onActivityResult.
                startActivityForResult(intent, ADD_TASK);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(int position, Object data) {
        Intent intent = new Intent();
        // The adapter's type picks the detail screen. Doing tasks open TaskInfoActivity with only
        // the id, and a RESULT_OK return reloads the list. Finished and stopped tasks open
        // StoppedTaskInfoActivity with the whole bean, and no result is awaited.
        if (taskListAdapter.getTaskType() == TaskListAdapter.TaskType.DOING) {
            intent.putExtra("taskId", ((TaskInfoBean) data).getId());
            intent.setClass(TaskListActivity.this, TaskInfoActivity.class);
            startActivityForResult(intent, QUERY_TASK_LIST);
        } else {
            intent.putExtra("taskInfo", ((TaskInfoBean) data));
            intent.setClass(TaskListActivity.this, StoppedTaskInfoActivity.class);
            startActivity(intent);
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK returns from the detail or add screen reload; any other return keeps the
        // current rows and page.
        if (resultCode == RESULT_OK && (requestCode == QUERY_TASK_LIST || requestCode == ADD_TASK)) {
            onPullDownToRefresh(rv_in_taskListActivity_of_tasks);
        }
    }


    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
            }
        }, 5000);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // The rows are emptied at once so tasks of the old status do not show under the new type
        // while the new query is running.
        switch (id) {
            case R.id.rBtn_in_taskListActivity_of_taskState_doing:
                taskListAdapter.setTaskType(TaskListAdapter.TaskType.DOING);
                taskListAdapter.clearDatas();
                break;
            case R.id.rBtn_in_taskListActivity_of_taskState_finished:
                taskListAdapter.setTaskType(TaskListAdapter.TaskType.FINISHED);
                taskListAdapter.clearDatas();
                break;
            case R.id.rBtn_in_taskListActivity_of_taskState_stopped:
                taskListAdapter.setTaskType(TaskListAdapter.TaskType.STOPED);
                taskListAdapter.clearDatas();
                break;
            default:
                break;
        }

    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // Only a code of 0 updates the list; any answer ends the refresh indicator.
        if (response.get().getCode() == 0) {
            // The data string is parsed into a pager; its list is turned back into text with
            // toString and parsed again as a TaskInfoBean array.
            PagerDataBean pagerDataBean = JSON.parseObject(response.get().getData(), PagerDataBean.class);
            List<TaskInfoBean> list = Arrays.asList(JSON.parseObject(pagerDataBean.getList().toString(), TaskInfoBean[].class));
            totalSize += list.size();


            // Example: the total is 25 and the server sends 10 rows per page. Pages 1 and 2 give
            // totalSize 10 and 20, so mode stays BOTH. Page 3 gives 25 ≥ 25, so only pull-down
            // remains.
            if (totalSize >= pagerDataBean.getTotal()) {
                rv_in_taskListActivity_of_tasks.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                rv_in_taskListActivity_of_tasks.setMode(PullToRefreshBase.Mode.BOTH);
            }


            // A pull-up adds the new page below the current rows; a reload replaces them.
            if (isLoadMoreOrRefresh) {
                taskListAdapter.addDatas(list);
            } else {
                taskListAdapter.replaceDatas(list);
            }
            taskListAdapter.notifyDataSetChanged();
        }
        rv_in_taskListActivity_of_tasks.onRefreshComplete();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        // Example: after page 2, a pull-up sets page 3; if it fails, the page drops back to 2, so
        // the next pull-up asks for 3 again. A failed reload needs no undo because initForQuery
        // has already set page 1 and totalSize 0.
        if (isLoadMoreOrRefresh) {
            // the page that failed is asked for again on the next pull-up
            requestPage -= 1;
        }
        // Stops the refresh indicator whether or not the page was rolled back.
        rv_in_taskListActivity_of_tasks.onRefreshComplete();
    }

    /**
     * 查询任务列表信息
     */
    private void queryTaskList(boolean showDialog) {
        // The latest request is kept so onDestroy can cancel it, and one still under way is
        // cancelled here so that its page cannot land in the new list. The dialog is shown for
        // reloads but not for pull-up paging.
        if (queryTaskListRequest != null) {
            queryTaskListRequest.cancel(true);
        }
        queryTaskListRequest = new BaseJsonRequest(URL.URL_GET_QUERY_TASK_LIST);
        // The stored user id and secret go with every query as credentials.
        queryTaskListRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryTaskListRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        queryTaskListRequest.add("page", requestPage);
        queryTaskListRequest.add("status", taskStatus);
        queryTaskListRequest.add("mine", mine);
        // The what code QUERY_TASK_LIST comes back to onSucceed or onFailed with the reply.
        CallServer.getRequestInstance().add(this, QUERY_TASK_LIST, queryTaskListRequest, this, false, showDialog);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the last query if it is still running when the screen is destroyed.
        if (queryTaskListRequest != null) {
            queryTaskListRequest.cancel(true);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        super.onPullDownToRefresh(refreshView);
        // The flag is set before initForQuery because that method reads it to choose between reset
        // and next page.
        isLoadMoreOrRefresh = false;
        initForQuery();
        queryTaskList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        super.onPullUpToRefresh(refreshView);
        // Unlike pull-down, the next page is fetched without the dialog.
        isLoadMoreOrRefresh = true;
        initForQuery();
        queryTaskList(false);
    }

    /**
     * 初始换查询参数
     */
    private void initForQuery() {
        // Example: on pull-up from page 2, requestPage becomes 3 and totalSize keeps its count. On
        // reload, requestPage returns to 1 and totalSize to 0 so the total comparison starts over.
        if (isLoadMoreOrRefresh) {
            requestPage += 1;
        } else {
            requestPage = 1;
            totalSize = 0;
        }
    }
}
