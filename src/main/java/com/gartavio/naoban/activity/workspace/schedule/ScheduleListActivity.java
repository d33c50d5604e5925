/*
 * Shows the stored user's schedules as a paged, pull-to-refresh list that can switch between
 * unfinished and finished ones. A radio button tap stores the lifecycle filter and reloads from
 * page one. Pulling down reloads page one, and pulling up fetches the next page. Every query goes
 * through queryScheduleList, and onSucceed either replaces or appends the parsed page according to
 * isLoadMoreOrRefresh, advances requestPage and turns off pull-up once totalSize reaches the
 * server's total. Tapping a row or the add button opens another screen for a result, and an OK
 * result reloads the list.
 */
package com.gartavio.naoban.activity.workspace.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.adapter.ScheduleListAdapter;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.PagerDataBean;
import com.gartavio.naoban.bean.ScheduleInfoBean;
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
 * 行程列表
 *
 */
public class ScheduleListActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener{
    /**
     * 查询行程列表
     */
    private static final int QUERY_SCHEDULE_LIST = 0;

    /**
     * 添加行程
     */
    private static final int ADD_SCHEDULE = 0;

    /**
     * 删除行程
     */
    private static final int DELETE_SCHEDULE = 1;

    private static final int QUERY_SCHEDULE_CODE = 1;

    private Button btn_in_scheduleListActivity_of_back, btn_in_scheduleListActivity_of_add;

    private TextView tv_in_scheduleListActivity_of_title;

    private RadioGroup rg_in_scheduleListActivity_of_state;

    private RadioButton rBtn_in_scheduleListActivity_of_scheduleState_unFinished, rBtn_in_scheduleListActivity_of_scheduleState_finished;

    private PtrRecyclerView rv_in_scheduleListActivity_of_schedules;

    private ScheduleListAdapter scheduleListAdapter;

    /**
     * True while a pull-up is loading the next page and false for a first load or a refresh. Both
     * initForQuery and onSucceed read it, so it must be set before a query is started.
     */
    private boolean isLoadMoreOrRefresh;

    /**
     * 总行程个数
     */
    private int totalSize = 0;

    /**
     * Holds only the most recently parsed page, not every row shown; the adapter keeps the
     * accumulated rows.
     */
    private List<ScheduleInfoBean> list;

    /**
     * 请求页
     */
    private int requestPage = 1;

    /**
     * 网络请求
     */
    private RestRequest<BaseResultBean> queryScheduleListRequest;

    /**
     * Value sent as the lifecycle parameter: "enable" for unfinished schedules and "disenable" for
     * finished ones. The default matches the radio button and adapter type chosen in onCreate.
     */
    private String lifecycle = "enable";
    private ScheduleInfoBean scheduleInfoBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule_list);

        //title
        btn_in_scheduleListActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_scheduleListActivity_of_add = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_scheduleListActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);

        //行程状态
        rg_in_scheduleListActivity_of_state = (RadioGroup) findViewById(R.id.rg_in_scheduleListActivity_of_state);
        rBtn_in_scheduleListActivity_of_scheduleState_finished = (RadioButton) findViewById(R.id.rBtn_in_scheduleListActivity_of_scheduleState_finished);
        rBtn_in_scheduleListActivity_of_scheduleState_unFinished = (RadioButton) findViewById(R.id.rBtn_in_scheduleListActivity_of_scheduleState_unFinished);

        //行程列表
        rg_in_scheduleListActivity_of_state = (RadioGroup) findViewById(R.id.rg_in_scheduleListActivity_of_state);
        // The default button is checked here, before the change listener is attached below, so
        // onCheckedChanged does not run during setup.
        rg_in_scheduleListActivity_of_state.check(R.id.rBtn_in_scheduleListActivity_of_scheduleState_unFinished);
        rv_in_scheduleListActivity_of_schedules = (PtrRecyclerView) findViewById(R.id.rv_in_scheduleListActivity_of_schedules);
        // The adapter reports row taps back to this activity through onItemClick, and its schedule
        // type is kept in step with lifecycle.
        scheduleListAdapter = new ScheduleListAdapter<>(getApplicationContext());
        scheduleListAdapter.setOnItemClickListener(this);
        scheduleListAdapter.setScheduleType(ScheduleListAdapter.ScheduleType.UNFINISHED);
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_scheduleListActivity_of_schedules.setLayoutManager(manager);
        rv_in_scheduleListActivity_of_schedules.setAdapter(scheduleListAdapter);
        // Both pull directions start enabled; onSucceed narrows this to pull-down only once every
        // item has been loaded.
        rv_in_scheduleListActivity_of_schedules.setMode(PullToRefreshBase.Mode.BOTH);
        rv_in_scheduleListActivity_of_schedules.setOnRefreshListener(this);

        tv_in_scheduleListActivity_of_title.setText(R.string.my_schedule);
        btn_in_scheduleListActivity_of_add.setText(R.string.add);
        btn_in_scheduleListActivity_of_add.setVisibility(View.VISIBLE);

        btn_in_scheduleListActivity_of_back.setOnClickListener(this);
        btn_in_scheduleListActivity_of_add.setOnClickListener(this);
        rg_in_scheduleListActivity_of_state.setOnCheckedChangeListener(this);
        rBtn_in_scheduleListActivity_of_scheduleState_finished.setOnClickListener(this);
        rBtn_in_scheduleListActivity_of_scheduleState_unFinished.setOnClickListener(this);
        // isLoadMoreOrRefresh is still false here, so this resets to page one. The first query is
        // the only one that passes true for showDialog; pulls and filter switches pass false.
        initForQuery();
        queryScheduleList(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Switching the filter changes the lifecycle parameter and reloads as a pull-down
            // refresh, so the other filter's rows are replaced rather than appended.
            case R.id.rBtn_in_scheduleListActivity_of_scheduleState_unFinished:
                lifecycle = "enable";
                scheduleListAdapter.setScheduleType(ScheduleListAdapter.ScheduleType.UNFINISHED);
                onPullDownToRefresh(rv_in_scheduleListActivity_of_schedules);
                break;
            case R.id.rBtn_in_scheduleListActivity_of_scheduleState_finished:
                lifecycle = "disenable";
                scheduleListAdapter.setScheduleType(ScheduleListAdapter.ScheduleType.FINISHED);
                onPullDownToRefresh(rv_in_scheduleListActivity_of_schedules);
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                // The add screen is started for a result, and onActivityResult reloads the list
                // when it returns RESULT_OK.
                startActivityForResult(new Intent(this, AddScheduleActivity.class), ADD_SCHEDULE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(int position, Object data) {

        // Opens the detail screen with the tapped schedule as an extra, which is left out when
        // data is null. The DELETE_SCHEDULE request code lets onActivityResult refresh the list if
        // that screen reports RESULT_OK.
        Intent intent = new Intent(this, ScheduleInfoActivity.class);
        if (data != null) {
            intent.putExtra("scheduleInfoBean", (ScheduleInfoBean) data);
        }
        startActivityForResult(intent, DELETE_SCHEDULE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes lead to the same full reload from page one. Any other result code,
        // such as a cancelled screen, leaves the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ADD_SCHEDULE:
                case DELETE_SCHEDULE:
                    onPullDownToRefresh(rv_in_scheduleListActivity_of_schedules);
                    break;
            }

        }
    }

    @Override
    public void onRefresh() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 5 * 1000);
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the adapter's type is updated here; onClick on the same buttons sets lifecycle and
        // starts the reload.
        switch (checkedId) {
            case R.id.rBtn_in_scheduleListActivity_of_scheduleState_unFinished:
                scheduleListAdapter.setScheduleType(ScheduleListAdapter.ScheduleType.UNFINISHED);
                break;
            case R.id.rBtn_in_scheduleListActivity_of_scheduleState_finished:
                scheduleListAdapter.setScheduleType(ScheduleListAdapter.ScheduleType.FINISHED);
                break;
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // A non-zero code leaves the adapter, totalSize and requestPage untouched, so a later
        // pull-up asks for the same page again.
        if (response.get().getCode() == 0) {
            PagerDataBean<ScheduleInfoBean> pagerDataBean = JSON.parseObject
                    (response.get().getData(),
                            PagerDataBean.class);
            // The parse above is given only the raw PagerDataBean class. The page's list is
            // therefore turned back into text and parsed again as a ScheduleInfoBean array.
            list = Arrays.asList(JSON.parseObject(pagerDataBean.getList().toString(), ScheduleInfoBean[].class));
            totalSize += list.size();
            // Example: with a server total of 25 and 10 items per page, totalSize goes 10, 20, 25.
            // Pull-up stays on after the first two pages and is switched off after the third,
            // which leaves only pull-down refresh. An empty first page with a total of 0 also
            // switches it off.
            if (totalSize >= pagerDataBean.getTotal()) {
                rv_in_scheduleListActivity_of_schedules.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                rv_in_scheduleListActivity_of_schedules.setMode(PullToRefreshBase.Mode.BOTH);
            }
            // A pull-up appends the new page after the rows already shown; a first load, refresh
            // or filter switch replaces them.
            if (isLoadMoreOrRefresh) {
                scheduleListAdapter.addDatas(list);
            } else {
                scheduleListAdapter.replaceDatas(list);
            }
            scheduleListAdapter.notifyDataSetChanged();
            // The page only advances after a successful parse, so requestPage names the next page
            // still to be fetched.
            requestPage++;
        }
        // Releases the pull indicator whether or not the code was 0; onFailed does the same for
        // failed requests.
        rv_in_scheduleListActivity_of_schedules.onRefreshComplete();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        rv_in_scheduleListActivity_of_schedules.onRefreshComplete();
    }

    private void queryScheduleList(boolean showDialog) {
        // A new request is built for each query with the stored user id and secret, the page to
        // fetch and the current lifecycle filter. The field keeps only the latest request, which
        // is what onDestroy cancels.
        queryScheduleListRequest = new BaseJsonRequest(URL.URL_GET_SCHEDULE_LIST);
        queryScheduleListRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryScheduleListRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        queryScheduleListRequest.add("page", requestPage);
        queryScheduleListRequest.add("lifecycle", lifecycle);
        // Replies come back to this activity's onSucceed or onFailed under QUERY_SCHEDULE_LIST,
        // and showDialog is passed through unchanged.
        CallServer.getRequestInstance().add(ScheduleListActivity.this, QUERY_SCHEDULE_LIST,
                queryScheduleListRequest, this, false, showDialog);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queryScheduleListRequest != null) {
            queryScheduleListRequest.cancel(true);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // The flag must be set before initForQuery, which reads it to decide whether to reset
        // paging.
        isLoadMoreOrRefresh = false;
        initForQuery();
        queryScheduleList(false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // requestPage is left where the last success put it, so this fetches the next page, for
        // example page 3 after pages 1 and 2 have loaded.
        isLoadMoreOrRefresh = true;
        initForQuery();
        queryScheduleList(false);
    }

    // the next page is advanced in onSucceed, so only a refresh resets paging here
    private void initForQuery() {

        // Example: after two pages of 10, requestPage is 3 and totalSize is 20. A refresh sets
        // them back to 1 and 0, so the total check in onSucceed counts only the newly loaded
        // pages.
        if (!isLoadMoreOrRefresh) {
            requestPage = 1;
            totalSize = 0;
        }
    }
}
