/*
 * Shows a pull-to-refresh list of tasks that the task-list endpoint returns for status "finished",
 * fetched page by page, and opens TaskInfoActivity for a tapped task. onCreate sets up the views
 * and adapter, then initForQuery and queryOverTimeList load page 1. Pull-down restarts from page 1
 * and replaces the list, while pull-up requests the next page and appends it. onSucceed and
 * onFailed handle each reply and both end the pull animation. requestPage, totalSize and
 * isLoadMoreOrRefresh carry the paging state between these calls.
 */
package com.gartavio.naoban.activity.workspace.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.gartavio.naoban.activity.adapter.OverTimeAdapter;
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

public class OverTimeActivity extends BaseActivity {

    private Button btn_in_overTimeActivity_of_cancel;
    private TextView tv_in_overTimeActivity_of_title;
    private PtrRecyclerView rv_count_overTime;
    private OverTimeAdapter<TaskInfoBean> overTimeAdapter;
    /**
     * False makes the next reply replace the adapter contents; true makes it append them.
     */
    private boolean isLoadMoreOrRefresh;

    /**
     * Running count of received items, checked against the server's total to enable or disable
     * pull-up.
     */
    private int totalSize = 0;

    /**
     * Next page to ask for, starting at 1 and advanced only by a reply with code 0.
     */
    private int requestPage = 1;

    private RestRequest<BaseResultBean> queryTaskListRequest;

    private final static int QUERY_OVER_TIME_WHAT = 0;

    /**
     * Same status value that OnTimeActivity sends; the requests differ in the limit parameter, and
     * the screens differ in layout and title.
     */
    private String status = "finished";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_overtime);
        // The views must be found before initEvent and initData use them; initForQuery then resets
        // paging so the first request asks for page 1.
        findView();
        initEvent();
        initData();
        initForQuery();
        queryOverTimeList();
    }

    private void findView() {
        rv_count_overTime = (PtrRecyclerView) findViewById(R.id.rv_count_overTime);
        btn_in_overTimeActivity_of_cancel = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_overTimeActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
    }

    private void initEvent() {
        tv_in_overTimeActivity_of_title.setText(R.string.over_time_title);
        btn_in_overTimeActivity_of_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        overTimeAdapter = new OverTimeAdapter<>(getApplicationContext());
        overTimeAdapter.setOnItemClickListener(this);
        LinearLayoutManager manger = new LinearLayoutManager(BaseApplication.getInstance());
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        rv_count_overTime.setLayoutManager(manger);
        rv_count_overTime.setAdapter(overTimeAdapter);
        // Pull-up is off until the first reply shows that more items remain than have been
        // received.
        rv_count_overTime.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        rv_count_overTime.setOnRefreshListener(this);
        // Already false by default, so the first reply replaces rather than appends.
        isLoadMoreOrRefresh = false;//刷新
    }

    @Override
    public void onItemClick(int position, Object data) {
        Intent intent = new Intent();
        intent.putExtra("taskId", ((TaskInfoBean) data).getId());
        intent.setClass(this, TaskInfoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
            }
        }, 5000);
    }

    private void queryOverTimeList() {
        // Each query builds a fresh request with the stored user id and credential, the page, the
        // status and a limit of 2, and stores it for onDestroy.
        queryTaskListRequest = new BaseJsonRequest(URL.URL_GET_QUERY_TASK_LIST);
        queryTaskListRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryTaskListRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        queryTaskListRequest.add("page", requestPage);
        queryTaskListRequest.add("status", status);
        queryTaskListRequest.add("limit", 2);
        CallServer.getRequestInstance().add(this, QUERY_OVER_TIME_WHAT, queryTaskListRequest, this, true, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queryTaskListRequest != null) {
            // Only the most recent request is held, because each query replaces queryTaskListRequest.
            queryTaskListRequest.cancel(true);
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // Only code 0 updates the list and the page; any other code just falls through to ending
        // the pull animation.
        if (response.get().getCode() == 0) {
            PagerDataBean pagerDataBean = JSON.parseObject(response.get().getData(), PagerDataBean.class);
            // The page's list is converted back into text and parsed into TaskInfoBean objects;
            // the resulting list is fixed-size.
            List<TaskInfoBean> list = Arrays.asList(JSON.parseObject(pagerDataBean.getList().toString(), TaskInfoBean[].class));
            totalSize = totalSize + list.size();
            // Example: a total of 5 with two items per reply gives totalSize 2, then 4 (pull-up
            // kept), then 5, at which point only pull-down remains.
            if (totalSize >= pagerDataBean.getTotal()) {
                rv_count_overTime.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                rv_count_overTime.setMode(PullToRefreshBase.Mode.BOTH);
            }
            // Reads the flag set by the pull handler that started this request; the first load
            // leaves it false.
            if (isLoadMoreOrRefresh) {
                overTimeAdapter.addDatas(list);
            } else {
                overTimeAdapter.replaceDatas(list);
            }
            overTimeAdapter.notifyDataSetChanged();
            // Because only this line advances the page, a failed pull-up leaves requestPage as it
            // was and a later pull-up retries the same page.
            requestPage++;
        }
        // Called for every successful reply so the pull indicator always stops.
        rv_count_overTime.onRefreshComplete();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        rv_count_overTime.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        super.onPullDownToRefresh(refreshView);
        // Pull-down clears the flag so initForQuery resets the page to 1 and the count to 0, and
        // the reply replaces the list.
        isLoadMoreOrRefresh = false;
        initForQuery();
        queryOverTimeList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        super.onPullUpToRefresh(refreshView);
        // Pull-up sets the flag first, so initForQuery leaves the paging state intact and the next
        // page is appended.
        isLoadMoreOrRefresh = true;
        initForQuery();
        queryOverTimeList();
    }

    // The next page number is advanced in onSucceed; a refresh starts over from page 1.
    private void initForQuery() {
        if (!isLoadMoreOrRefresh) {
            requestPage = 1;
            totalSize = 0;
        }
    }
}
