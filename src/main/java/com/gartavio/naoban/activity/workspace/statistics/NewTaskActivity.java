/*
 * Lists tasks fetched from the server with the mine flag set, paged with pull-down refresh and
 * pull-up load-more. onCreate looks up the views, wires the adapter and refresh listener, resets
 * paging and sends the first query. onSucceed parses each reply, appends or replaces rows
 * according to isLoadMoreOrRefresh, advances requestPage and disables pull-up once totalSize
 * reaches the server's total. Tapping a row opens that task's detail screen.
 */
package com.gartavio.naoban.activity.workspace.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.adapter.NewTaskAdapter;
import com.gartavio.naoban.activity.workspace.task.TaskInfoActivity;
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

/**
 * 最新动态列表
 *
 */
public class NewTaskActivity extends BaseActivity {

    private Button btn_in_newTaskActivity_of_cancel;

    private TextView tv_in_newTaskActivity_of_title;

    private PtrRecyclerView rv_in_newsTaskActivity_of_newsTask;

    private NewTaskAdapter newTaskAdapter;
    /**
     * Holds only the most recently parsed page; the adapter keeps every row shown.
     */
    private List<TaskInfoBean> list;
    private boolean isLoadMoreOrRefresh; // 加载更多或者刷新

    /**
     * 总任务数量
     */
    private int totalSize = 0;
    /**
     * 请求页
     */
    private int requestPage = 1;

    private RestRequest<BaseResultBean> queryTaskListRequest;
    private static final int QUERY_NEWS_TASK_WHAT  = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_new_task);
        // findView must run first because initEvent sets text and listeners on the views it looks
        // up.
        findView();
        initEvent();
        initForQuery();
        queryNewsTaskList();
    }

    private void findView() {
        rv_in_newsTaskActivity_of_newsTask = (PtrRecyclerView) findViewById(R.id.rv_count_newTask);
        btn_in_newTaskActivity_of_cancel = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_newTaskActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);


    }

    private void initEvent() {
        tv_in_newTaskActivity_of_title.setText(R.string.new_task_title);
        btn_in_newTaskActivity_of_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        newTaskAdapter = new NewTaskAdapter<>(getApplicationContext());
        // Row taps are delivered to onItemClick, and pull gestures go to onPullDownToRefresh and
        // onPullUpToRefresh through the refresh listener set below.
        newTaskAdapter.setOnItemClickListener(this);
        LinearLayoutManager manger = new LinearLayoutManager(BaseApplication.getInstance());
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_newsTaskActivity_of_newsTask.setLayoutManager(manger);
        rv_in_newsTaskActivity_of_newsTask.setAdapter(newTaskAdapter);
        rv_in_newsTaskActivity_of_newsTask.setMode(PullToRefreshBase.Mode.BOTH);
        rv_in_newsTaskActivity_of_newsTask.setOnRefreshListener(this);
    }


    @Override
    public void onItemClick(int position, Object data) {
        Intent intent = new Intent();
        // Only the task id is passed, with author set to true. The detail screen is started
        // without a result code, so this list does not reload when it closes.
        intent.putExtra("taskId", ((TaskInfoBean) data).getId());
        intent.putExtra("author", true);
        intent.setClass(this, TaskInfoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // A non-zero code leaves the rows, totalSize and requestPage unchanged, so the next
        // pull-up asks for the same page.
        if (response.get().getCode() == 0) {
            PagerDataBean<TaskInfoBean> pagerDataBean = JSON.parseObject(response.get().getData(), PagerDataBean.class);
            // The parse above is given only the raw PagerDataBean class, so the list is turned
            // back into text and parsed as a TaskInfoBean array.
            list = Arrays.asList(JSON.parseObject(pagerDataBean.getList().toString(), TaskInfoBean[].class));
            totalSize += list.size();
            // Example: with a total of 12 and pages of 10, the first reply gives a totalSize of 10
            // and keeps both pulls. The second brings it to 12, so only pull-down remains.
            if (totalSize >= pagerDataBean.getTotal()) {
                rv_in_newsTaskActivity_of_newsTask.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                rv_in_newsTaskActivity_of_newsTask.setMode(PullToRefreshBase.Mode.BOTH);
            }
            if (isLoadMoreOrRefresh) {
                newTaskAdapter.addDatas(list);
            } else {
                newTaskAdapter.replaceDatas(list);
            }
            newTaskAdapter.notifyDataSetChanged();
            // The page only advances after a successful reply, so requestPage names the page still
            // to be fetched.
            requestPage++;
        }
        // Releases the pull indicator whether or not the code was 0; onFailed does the same for
        // failed requests.
        rv_in_newsTaskActivity_of_newsTask.onRefreshComplete();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        rv_in_newsTaskActivity_of_newsTask.onRefreshComplete();
    }

    private void queryNewsTaskList() {
        // Each query asks for requestPage with the stored user id and secret and mine set to "1".
        // The field keeps the newest request for onDestroy to cancel.
        queryTaskListRequest = new BaseJsonRequest(URL.URL_GET_QUERY_TASK_LIST);
        queryTaskListRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryTaskListRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        queryTaskListRequest.add("page", requestPage);
        queryTaskListRequest.add("mine", "1");
        // Replies come back to this activity's onSucceed or onFailed under QUERY_NEWS_TASK_WHAT.
        // Both boolean arguments are true for every query here, pulls included.
        CallServer.getRequestInstance().add(this, QUERY_NEWS_TASK_WHAT, queryTaskListRequest, this, true, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queryTaskListRequest != null) {
            queryTaskListRequest.cancel(true);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // The flag must be set before initForQuery, which reads it to decide whether to reset
        // paging.
        isLoadMoreOrRefresh = false;
        initForQuery();
        queryNewsTaskList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isLoadMoreOrRefresh = true;
        initForQuery();
        queryNewsTaskList();
    }

    // the next page is advanced in onSucceed, so only a refresh resets paging here
    private void initForQuery() {

        // Example: after pages 1 and 2, requestPage is 3 and totalSize is 20. A pull-down sets
        // them to 1 and 0, while a pull-up leaves them as they are so that page 3 is requested.
        if (!isLoadMoreOrRefresh) {
            requestPage = 1;
            totalSize = 0;
        }
    }

}
