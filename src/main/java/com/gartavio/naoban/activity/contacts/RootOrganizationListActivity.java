/*
 * Shows the organizations returned by the root-organization query in a pull-to-refresh list, and
 * opens a child screen for the one tapped. onCreate wires the views and adapter, passing this
 * activity as item-click, refresh and back-button listener, then sends the first query. Every
 * later query comes from a pull-down, or from a child screen that returns RESULT_OK. The answer
 * arrives in onSucceed or onFailed, and both of them end the refresh indicator. The latest request
 * is kept in a field so that onDestroy can cancel it.
 */
package com.gartavio.naoban.activity.contacts;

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
import com.gartavio.naoban.activity.adapter.RootOrganizationListAdapter;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.RootOrganizationBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.util.Arrays;
import java.util.List;

public class RootOrganizationListActivity extends BaseActivity {
    /**
     * Request codes: QUERY_WHAT (0) tags the list query sent through CallServer, and
     * QUERY_SUB_WHAT (12) tags the child screen started from onItemClick so onActivityResult can
     * recognise its return.
     */
    private static final int QUERY_WHAT = 0x000;
    private static final int QUERY_SUB_WHAT = 0x00c;

    private Button btn_in_rootOrganizationListActivity_of_back;
    private TextView tv_in_rootOrganizationListActivity_of_title;

    private PtrRecyclerView rv_in_rootOrganizationListActivity_of_group;

    private RootOrganizationListAdapter<RootOrganizationBean> rootOrganizationListAdapter;

    /**
     * Overwritten by every query, so onDestroy can cancel only the most recent one.
     */
    private RestRequest<BaseResultBean> request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root_organization_list);
        btn_in_rootOrganizationListActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_rootOrganizationListActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        rv_in_rootOrganizationListActivity_of_group = (PtrRecyclerView) findViewById(R.id.rv_in_rootOrganizationListActivity_of_group);
        rootOrganizationListAdapter = new
                RootOrganizationListAdapter<RootOrganizationBean>(
                BaseApplication.getInstance());
        rootOrganizationListAdapter.setOnItemClickListener(this);
        LinearLayoutManager manger = new LinearLayoutManager(BaseApplication.getInstance());
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_rootOrganizationListActivity_of_group.setLayoutManager(manger);
        rv_in_rootOrganizationListActivity_of_group.setAdapter(rootOrganizationListAdapter);
        // Only pulling down from the top is enabled, and that pull triggers onPullDownToRefresh.
        rv_in_rootOrganizationListActivity_of_group.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        rv_in_rootOrganizationListActivity_of_group.setOnRefreshListener(this);

        tv_in_rootOrganizationListActivity_of_title.setText("组织列表");

        btn_in_rootOrganizationListActivity_of_back.setOnClickListener(this);

        // Initial load; without it the list stays empty until the user pulls down.
        queryOrganizationList();
    }

    @Override
    public void onItemClick(int position, Object data) {
        Intent intent = new Intent(this, OrganizationListActivity.class);
        // The cast holds because onSucceed fills the adapter only with RootOrganizationBean items.
        // The tapped item's id goes to the child screen as "organizationId".
        intent.putExtra("organizationId", ((RootOrganizationBean)data).getId());
        startActivityForResult(intent, QUERY_SUB_WHAT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads only when the child screen ends with RESULT_OK, so a plain back press there
        // keeps the current list. It reuses the pull-down handler so both paths run the same
        // query.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case QUERY_SUB_WHAT:
                    onPullDownToRefresh(rv_in_rootOrganizationListActivity_of_group);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // Only code 0 counts as carrying data; any other code leaves the shown list untouched.
        if (response.get().getCode() == 0) {
            // The data string is parsed as a JSON array, and Arrays.asList wraps it as a
            // fixed-size list that replaces the adapter's contents as a whole.
            List<RootOrganizationBean> list = Arrays.asList(
                    JSON.parseObject(response.get().getData(), RootOrganizationBean[].class));
            rootOrganizationListAdapter.replaceDatas(list);
            rootOrganizationListAdapter.notifyDataSetChanged();

            // An empty array still clears the list and also tells the user that they have joined
            // no organization.
            if(list.size() == 0) {
                Toast.show("你还没有加入任何组织！");
            }
        }
        // Runs for every successful response, including non-zero codes, so the pull-down indicator
        // always closes.
        rv_in_rootOrganizationListActivity_of_group.onRefreshComplete();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        rv_in_rootOrganizationListActivity_of_group.onRefreshComplete();
    }

    private void queryOrganizationList() {
        // Id and secret are read from SharedPreferencesManager on each call, so a changed login
        // takes effect on the next refresh.
        request = new BaseJsonRequest(URL.URL_GET_QUERY_ROOT_ORGANIZATION_LIST);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        CallServer.getRequestInstance().add(this, QUERY_WHAT, request, this, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the request stored by the latest queryOrganizationList call.
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        queryOrganizationList();
    }
}
