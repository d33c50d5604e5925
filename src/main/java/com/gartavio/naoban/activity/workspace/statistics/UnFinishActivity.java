/*
 * Shows a pull-to-refresh list of tasks that the task-list endpoint returns for status "doing",
 * fetched page by page, and opens TaskInfoActivity for a tapped task. onCreate sets up the views
 * and adapter, then initForQuery and queryUnFinishList load page 1. Pull-down starts over at page
 * 1 and replaces the list; pull-up asks for the next page and appends it. Both onSucceed and
 * onFailed end the pull animation, and onSucceed also updates the adapter, the page counter and
 * the allowed pull directions, working from the shared fields requestPage, totalSize and
 * isLoadMoreOrRefresh.
 */
package com.gartavio.naoban.activity.workspace.statistics;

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
import com.gartavio.naoban.activity.adapter.UnFinishAdapter;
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

public class UnFinishActivity extends BaseActivity {

    private Button btn_in_unFinishActivity_of_cancel;
    private TextView tv_in_unFinishActivity_of_title;
    private PtrRecyclerView rv_count_un_finished;
    private UnFinishAdapter<TaskInfoBean> unFinishAdapter;
    /**
     * False means the next reply replaces the list; true means it is appended after the current
     * items.
     */
    private boolean isLoadMoreOrRefresh;

    /**
     * Items received since the last reset; once it reaches the server's total, pull-up is turned
     * off.
     */
    private int totalSize = 0;

    private int requestPage = 1;

    private RestRequest<BaseResultBean> queryTaskListRequest;

    private final static int QUERY_UN_FINISH_WHAT = 0;

    /**
     * Status sent with every request; the other two statistics screens send "finished".
     */
    private String status = "doing";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_unfinished);
        findView();
        // findView has to run before initData and initEvent, which use the views it finds;
        // initForQuery then sets page 1 because the flag is still false.
        initData();
        initEvent();
        initForQuery();
        queryUnFinishList();
    }

    private void findView() {
        rv_count_un_finished = (PtrRecyclerView) findViewById(R.id.rv_count_un_finished);
        btn_in_unFinishActivity_of_cancel = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_unFinishActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
    }

    private void initEvent() {
        tv_in_unFinishActivity_of_title.setText(R.string.un_finish_title);
        btn_in_unFinishActivity_of_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        unFinishAdapter = new UnFinishAdapter<>(getApplicationContext());
        unFinishAdapter.setOnItemClickListener(this);
        LinearLayoutManager manger = new LinearLayoutManager(BaseApplication.getInstance());
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        rv_count_un_finished.setLayoutManager(manger);
        rv_count_un_finished.setAdapter(unFinishAdapter);
        // Only pull-down is allowed until a reply shows that more items remain.
        rv_count_un_finished.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        rv_count_un_finished.setOnRefreshListener(this);
    }

    @Override
    public void onItemClick(int position, Object data) {
        Intent intent = new Intent();
        intent.putExtra("taskId", ((TaskInfoBean) data).getId());
        intent.setClass(this, TaskInfoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // A nonzero code skips every update except ending the pull animation.
        if (response.get().getCode() == 0) {
            PagerDataBean pagerDataBean = JSON.parseObject(response.get().getData(), PagerDataBean.class);
            // The list inside the page is turned back into text and parsed as a TaskInfoBean
            // array, then wrapped as a fixed-size list.
            List<TaskInfoBean> list = Arrays.asList(JSON.parseObject(pagerDataBean.getList().toString(), TaskInfoBean[].class));
            totalSize = totalSize + list.size();
            // Example: with a total of 4 and replies of 2 items each, totalSize 2 enables both
            // directions, and the second page brings it to 4, leaving only pull-down.
            if (totalSize >= pagerDataBean.getTotal()) {
                rv_count_un_finished.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                rv_count_un_finished.setMode(PullToRefreshBase.Mode.BOTH);
            }
            // The flag was set by whichever pull handler sent this request.
            if (isLoadMoreOrRefresh) {
                unFinishAdapter.addDatas(list);
            } else {
                unFinishAdapter.replaceDatas(list);
            }
            unFinishAdapter.notifyDataSetChanged();
            // Advanced only on code 0, so a failed load leaves the page unchanged for the next
            // attempt.
            requestPage++;
        }
        // Reached for every successful reply so the indicator stops.
        rv_count_un_finished.onRefreshComplete();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        rv_count_un_finished.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        super.onPullDownToRefresh(refreshView);
        // Clearing the flag before initForQuery is what resets the page to 1 and the count to 0.
        isLoadMoreOrRefresh = false;
        initForQuery();
        queryUnFinishList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        super.onPullUpToRefresh(refreshView);
        // Setting the flag first keeps requestPage and totalSize, so the reply continues the list.
        isLoadMoreOrRefresh = true;
        initForQuery();
        queryUnFinishList();
    }

    private void queryUnFinishList() {
        // Builds a new request each time with the stored user id and credential, the page and the
        // status; unlike the other two screens, it sends no limit parameter.
        queryTaskListRequest = new BaseJsonRequest(URL.URL_GET_QUERY_TASK_LIST);
        queryTaskListRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryTaskListRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        queryTaskListRequest.add("page", requestPage);
        queryTaskListRequest.add("status", status);
        CallServer.getRequestInstance().add(this, QUERY_UN_FINISH_WHAT, queryTaskListRequest, this, true, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queryTaskListRequest != null) {
            queryTaskListRequest.cancel(true);
        }
    }

    // The next page number is advanced in onSucceed; a refresh starts over from page 1.
    private void initForQuery() {
        if (!isLoadMoreOrRefresh) {
            requestPage = 1;
            totalSize = 0;
        }
    }
}
