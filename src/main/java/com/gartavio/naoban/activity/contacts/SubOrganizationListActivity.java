/*
 * Lists the departments under one parent organization, whose id arrives as the "superId" intent
 * extra, and opens a member screen for the department tapped. onCreate sets up the pull-to-refresh
 * list with this activity as item, refresh and click listener, and sends the first query only if
 * the extra is present. onSucceed replaces the adapter's contents, and onSucceed and onFailed both
 * close the refresh indicator. A tap turns the department's members into a list of display names
 * for MemberActivity.
 */
package com.gartavio.naoban.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.adapter.OrganizationListAdapter;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.EmployeeBean;
import com.gartavio.naoban.bean.OrganizationInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubOrganizationListActivity extends BaseActivity {
    private static final int QUERY_WHAT = 0x000;

    private Button btn_in_subOrganizationListActivity_of_back;
    private TextView tv_in_subOrganizationListActivity_of_title;

    private PtrRecyclerView rv_in_subOrganizationListActivity_of_group;

    private OrganizationListAdapter<OrganizationInfoBean> organizationListAdapter;

    /**
     * 上级组织id
     */
    private String superId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_list);
        btn_in_subOrganizationListActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_subOrganizationListActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        rv_in_subOrganizationListActivity_of_group = (PtrRecyclerView) findViewById(R.id.rv_in_subOrganizationListActivity_of_group);
        organizationListAdapter = new
                OrganizationListAdapter<OrganizationInfoBean>(
                BaseApplication.getInstance());
        organizationListAdapter.setOnItemClickListener(this);
        LinearLayoutManager manger = new LinearLayoutManager(BaseApplication.getInstance());
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_subOrganizationListActivity_of_group.setLayoutManager(manger);
        rv_in_subOrganizationListActivity_of_group.setAdapter(organizationListAdapter);
        rv_in_subOrganizationListActivity_of_group.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        rv_in_subOrganizationListActivity_of_group.setOnRefreshListener(this);

        tv_in_subOrganizationListActivity_of_title.setText("组织列表");

        btn_in_subOrganizationListActivity_of_back.setOnClickListener(this);

        // Without the extra, no request is made and the list stays empty. superId then stays null,
        // and a later pull-down still calls queryOrganizationList with that null value.
        if(getIntent().hasExtra("superId")) {
            superId = getIntent().getStringExtra("superId");
            queryOrganizationList();
        } else {
            Logger.e("没有获取到上级组织id");
        }
    }

    @Override
    public void onItemClick(int position, Object data) {
        Intent intent = new Intent(this, MemberActivity.class);
        // Collects one display name per member: the real name when it is non-empty, otherwise the
        // username, because TextUtils.isEmpty treats both null and "" as empty. For example, a
        // member with an empty real name and username "x" contributes "x".
        ArrayList list = new ArrayList<>();
        List<EmployeeBean> members = ((OrganizationInfoBean)data).getMembers();
        for (EmployeeBean employee : members) {
            list.add(TextUtils.isEmpty(employee.getRealname())
                    ? employee.getUsername()
                    : employee.getRealname());
        }
        // The names go to MemberActivity under "members". Nothing is expected back, so plain
        // startActivity is used instead of a result request.
        intent.putParcelableArrayListExtra("members", list);
        startActivity(intent);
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
        // Only code 0 replaces the list; any other code keeps what is already shown.
        if (response.get().getCode() == 0) {
            // Arrays.asList wraps the parsed JSON array as a fixed-size list, which is handed to
            // the adapter.
            List<OrganizationInfoBean> list = Arrays.asList(
                    JSON.parseObject(response.get().getData(), OrganizationInfoBean[].class));
            organizationListAdapter.replaceDatas(list);
            organizationListAdapter.notifyDataSetChanged();
        }
        // Called whatever the code is, so the pull-down indicator always closes after a response.
        rv_in_subOrganizationListActivity_of_group.onRefreshComplete();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        // A failed request leaves the current list as it is and only stops the indicator.
        rv_in_subOrganizationListActivity_of_group.onRefreshComplete();
    }

    private void queryOrganizationList() {
        Request<BaseResultBean> request = new BaseJsonRequest(URL.URL_GET_QUERY_DEPARTMENT_LIST);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        // The parent id selects which departments the server returns.
        request.add("id", superId);
        CallServer.getRequestInstance().add(this, QUERY_WHAT, request, this, false, true);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        queryOrganizationList();
    }
}
