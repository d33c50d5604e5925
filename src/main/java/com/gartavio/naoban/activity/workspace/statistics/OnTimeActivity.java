/*
 * Shows a pull-to-refresh list of tasks that the task-list endpoint returns for status "finished",
 * fetched page by page, and opens TaskInfoActivity for a tapped task. onCreate sets up the views
 * and adapter, then initForQuery and queryOnTimeList load page 1. Pulling down or up sets
 * isLoadMoreOrRefresh, lets initForQuery adjust paging, and queries again. The reply reaches
 * onSucceed or onFailed, both of which end the pull animation; onSucceed also updates the adapter,
 * the page counter and the pull mode. requestPage, totalSize and isLoadMoreOrRefresh are the
 * paging state these callbacks share.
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
import com.gartavio.naoban.activity.adapter.OnTimeAdapter;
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

public class OnTimeActivity extends BaseActivity {

    private Button btn_in_OnTimeActivity_of_cancel;
    private TextView tv_in_OnTimeActivity_of_title;
    private PtrRecyclerView rv_count_onTime;
    private OnTimeAdapter onTimeAdapter;
    /**
     * Holds only the page most recently parsed in onSucceed, not the whole shown list; the adapter
     * keeps the accumulated items.
     */
    private List<TaskInfoBean> list;
    /**
     * False means the next reply replaces the list (first load or pull-down); true means it is
     * appended (pull-up).
     */
    private boolean isLoadMoreOrRefresh;

    /**
     * Items received since the last reset, compared with the server's total to decide whether
     * pull-up stays enabled.
     */
    private int totalSize = 0;

    /**
     * 1-based page to request next; reset to 1 on refresh and incremented only after a reply with
     * code 0.
     */
    private int requestPage = 1;

    private RestRequest<BaseResultBean> queryTaskListRequest;

    private final static int QUERY_ON_TIME_WHAT = 0;

    private String status = "finished";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_ontime);
        // findView must run first because initData and initEvent use the views it looks up;
        // isLoadMoreOrRefresh is still false here, so initForQuery sets page 1 before the first
        // query.
        findView();
        initData();
        initEvent();
        initForQuery();
        queryOnTimeList();
    }

    private void findView() {
        rv_count_onTime = (PtrRecyclerView) findViewById(R.id.rv_count_onTime);
        btn_in_OnTimeActivity_of_cancel = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_OnTimeActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
    }

    private void initEvent() {
        tv_in_OnTimeActivity_of_title.setText(R.string.on_time_title);
        btn_in_OnTimeActivity_of_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        onTimeAdapter = new OnTimeAdapter(getApplicationContext());
        onTimeAdapter.setOnItemClickListener(this);
        LinearLayoutManager manger = new LinearLayoutManager(BaseApplication.getInstance());
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        rv_count_onTime.setLayoutManager(manger);
        rv_count_onTime.setAdapter(onTimeAdapter);
        // Starts with both pull directions; onSucceed narrows this to pull-down only once every
        // item has arrived.
        rv_count_onTime.setMode(PullToRefreshBase.Mode.BOTH);
        // The activity is the refresh listener, so pulls reach onPullDownToRefresh and
        // onPullUpToRefresh below.
        rv_count_onTime.setOnRefreshListener(this);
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
        // A nonzero code skips every list and paging update, but the pull animation is still ended
        // below.
        if (response.get().getCode() == 0) {
            PagerDataBean<TaskInfoBean> pagerDataBean = JSON.parseObject(response.get().getData(), PagerDataBean.class);
            // The page's list is turned back into text and parsed as a TaskInfoBean array;
            // Arrays.asList wraps that array in a fixed-size list.
            list = Arrays.asList(JSON.parseObject(pagerDataBean.getList().toString(), TaskInfoBean[].class));
            totalSize = totalSize + list.size();
            // Example: with a total of 3 and one item per reply, totalSize goes 1, then 2, keeping
            // BOTH, then 3 on the third page, which switches to pull-down only so no further page
            // is requested.
            if (totalSize >= pagerDataBean.getTotal()) {
                rv_count_onTime.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                rv_count_onTime.setMode(PullToRefreshBase.Mode.BOTH);
            }
            if (isLoadMoreOrRefresh) {
                onTimeAdapter.addDatas(list);
            } else {
                onTimeAdapter.replaceDatas(list);
            }
            onTimeAdapter.notifyDataSetChanged();
            // Advanced only here, so a failed or nonzero-code load leaves the page unchanged and
            // the next pull-up asks for the same page again.
            requestPage++;
        }
        // Runs for every successful reply, whatever its code, so the pull indicator stops.
        rv_count_onTime.onRefreshComplete();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        rv_count_onTime.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        super.onPullDownToRefresh(refreshView);
        isLoadMoreOrRefresh = false;
        initForQuery();
        queryOnTimeList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        super.onPullUpToRefresh(refreshView);
        // Pull-up keeps requestPage and totalSize, so initForQuery changes nothing and the next
        // page is appended.
        isLoadMoreOrRefresh = true;
        initForQuery();
        queryOnTimeList();
    }

    private void queryOnTimeList() {
        // A new request is built per query and replaces the field that onDestroy cancels; it
        // carries the stored user id and credential, the page, the status and a limit of 1.
        queryTaskListRequest = new BaseJsonRequest(URL.URL_GET_QUERY_TASK_LIST);
        queryTaskListRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryTaskListRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        queryTaskListRequest.add("page", requestPage);
        queryTaskListRequest.add("status", status);
        queryTaskListRequest.add("limit", 1);
        CallServer.getRequestInstance().add(this, QUERY_ON_TIME_WHAT, queryTaskListRequest, this, true, true);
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
