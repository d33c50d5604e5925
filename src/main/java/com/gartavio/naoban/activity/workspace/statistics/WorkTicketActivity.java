/*
 * Shows work-ticket statistics for employees in a pull-to-refresh list, loading either every
 * employee the user can see or only those of one organization, depending on whether an
 * "organizationId" extra was passed. Both queries are answered in onSucceed, which flattens the
 * returned organizations into one employee list with no repeated ids. The list is then sorted by
 * the chosen mode and handed to the adapter. Changing the sort radio button re-sorts the cached
 * list without a new request, while pull-down and the search icon fetch it again. The last request
 * sent is cancelled when the activity is destroyed.
 */
package com.gartavio.naoban.activity.workspace.statistics;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.adapter.WorkTicketAdapter;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.EmployeeBean;
import com.gartavio.naoban.bean.OrganizationInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 功     能: 工票统计界面
 */
public class WorkTicketActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener{

    private TextView tv_in_workTicketActivity_of_title;
    private Button btn_in_workTicketActivity_of_cancel;
    private PtrRecyclerView rv_count_workTicket;
    private WorkTicketAdapter workTicketAdapter;
    private RestRequest<BaseResultBean> request;
    /**
     * Zero means no organization was given, and selects the all-employees query everywhere a fetch
     * is started.
     */
    private int organizationId;
    /**
     * Stays null until the first successful response, which lets updateList tell "not loaded yet"
     * apart from an empty result.
     */
    private List<EmployeeBean> list = null;
    /**
     * Starts as total so the first sort happens even if no radio button is ever changed.
     */
    private int sortMode = WorkTicketAdapter.SortMode.TOTAL;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_work);
        // Views must be looked up first because initEvent and initData use the title, button and
        // list fields they fill.
        findView();
        initEvent();
        initData();
    }

    private void findView(){
        rv_count_workTicket = (PtrRecyclerView)findViewById(R.id.rv_count_workTicket);
        btn_in_workTicketActivity_of_cancel = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_workTicketActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        findViewById(R.id.iv_in_countActivity_of_search).setOnClickListener(this);
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.rg_in_workTicketActivity_of_sortMode);
        radioGroup.setOnCheckedChangeListener(this);
    }

    private void initEvent(){
        tv_in_workTicketActivity_of_title.setText(R.string.work_ticket_title);

        /**
         * 设置单机取消按钮，让其结束掉界面
         */
        btn_in_workTicketActivity_of_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData(){
        // Without the extra, organizationId keeps its default of 0, the same value getIntExtra
        // would return, so both cases lead to the all-employees query.
        if(getIntent().hasExtra("organizationId")){
            organizationId =  getIntent().getIntExtra("organizationId", 0);
        }

        workTicketAdapter = new WorkTicketAdapter(getApplicationContext());
        LinearLayoutManager manger = new LinearLayoutManager(BaseApplication.getInstance());
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        rv_count_workTicket.setLayoutManager(manger);
        rv_count_workTicket.setAdapter(workTicketAdapter);
        // Only pull-down refresh is enabled, so onPullUpToRefresh is not expected to do anything.
        rv_count_workTicket.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//设置下拉刷新
        rv_count_workTicket.setOnRefreshListener(this);
        // The first load starts here; onSucceed or onFailed later ends the refresh indicator.
        if(organizationId == 0) {
            queryWorkTicketList();
        }else {
            queryOrganizationWorkTicketList();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            // The search icon re-runs the same query as pull-down, with no extra filter.
            case R.id.iv_in_countActivity_of_search : {
                if(organizationId == 0) {
                    queryWorkTicketList();
                }else {
                    queryOrganizationWorkTicketList();
                }
                break;
            }
            case R.id.btn_in_normalTitle_of_leftBtn : {
               finish();
                break;
            }
            default:{
                break;
            }
        }
    }
    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // Only a result code of 0 rebuilds the list; any other code leaves the previous list and
        // sorting untouched.
        if(response.get().getCode() == 0){
            List<OrganizationInfoBean> organizations = Arrays.asList(JSON.parseObject(response.get().getData(), OrganizationInfoBean[].class));
            list = new ArrayList<>();
            // Employee ids already added are tracked here, so someone who belongs to several
            // organizations appears once. For example, if organizations A and B both list id "7",
            // only the member from A is kept, because A is processed first.
            Set<String> set = new HashSet<>();
            for (int i=0;i < organizations.size();i++) {
                List<EmployeeBean> members = organizations.get(i).getMembers();
                for(int j=0;j < members.size();j++){

                    if(!set.contains(members.get(j).getId())){

                        set.add(members.get(j).getId());
                        list.add(members.get(j));

                    }
                }

            }
            updateList();

        }
        // Runs whether or not the code was 0, so the refresh spinner always stops once a response
        // arrives.
        rv_count_workTicket.onRefreshComplete();
    }

    private void updateList(){
        // 数据尚未加载时不排序
        if(list == null){
            return;
        }
        // Sorting happens in place on the shared list before the adapter receives it, so the
        // adapter shows it in the current order.
        sortList();
        workTicketAdapter.replaceDatas(list);
        workTicketAdapter.notifyDataSetChanged();
    }

    private void sortList(){
        switch (sortMode){
            case WorkTicketAdapter.SortMode.TOTAL : {
                EmployeeBean.EmployeeComparator comparator = new EmployeeBean.EmployeeComparator(WorkTicketAdapter.SortMode.TOTAL);
                Collections.sort(list,comparator);
                break;
            }
            case WorkTicketAdapter.SortMode.YEAR : {
                EmployeeBean.EmployeeComparator comparator = new EmployeeBean.EmployeeComparator(WorkTicketAdapter.SortMode.YEAR);
                Collections.sort(list,comparator);
                break;
            }
            case WorkTicketAdapter.SortMode.MONTH : {
                EmployeeBean.EmployeeComparator comparator = new EmployeeBean.EmployeeComparator(WorkTicketAdapter.SortMode.MONTH);
                Collections.sort(list,comparator);
                break;
            }
            // An unknown mode leaves the list in the order it was built.
            default: {
                break;
            }

        }
    }
    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        // Stops the spinner on network failure as well, leaving the old data on screen.
        rv_count_workTicket.onRefreshComplete();

    }
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        super.onPullUpToRefresh(refreshView);
      //不需要
    }
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        super.onPullDownToRefresh(refreshView);
        if(organizationId == 0) {
            queryWorkTicketList();
        }else {
            queryOrganizationWorkTicketList();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // An unrecognised button id keeps the previous sortMode, which is still passed on to the
        // adapter and re-applied.
        switch (id){
            case R.id.rb_in_countActivity_of_total  : {
                sortMode = WorkTicketAdapter.SortMode.TOTAL;
                break;
            }
            case R.id.rb_in_countActivity_of_year  :{
                sortMode = WorkTicketAdapter.SortMode.YEAR;
                break;
            }
            case R.id.rb_in_countActivity_of_month  :{
                sortMode = WorkTicketAdapter.SortMode.MONTH;
                break;
            }
            default:{
                break;
            }
        }
        // The adapter is given the mode as well as the re-sorted list, so both stay in step.
        workTicketAdapter.setSortMode(sortMode);
        updateList();
    }

    /**
     * 查询员工工票列表
     */
    private void queryWorkTicketList() {
        // Each query replaces the request field, so onDestroy can cancel only the most recent one.
        request = new BaseJsonRequest(URL.URL_GET_QUERY_EMPLOYEE_LIST);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        // Both queries use what = 0, so onSucceed handles their responses the same way, as an
        // array of organizations with members.
        CallServer.getRequestInstance().add(this, 0, request, this, true, true);
    }

    /**
     * 查询指定组织员工的工票
     */
    private void queryOrganizationWorkTicketList() {
        request = new BaseJsonRequest(URL.URL_GET_ORGANIZATION_WORKTICKET);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        // Adds the organization id to the same user and password parameters used by the
        // all-employees query.
        request.add("id", organizationId);
        CallServer.getRequestInstance().add(this, 0, request, this, true, true);
    }

    //关闭activity时将网络请求取消
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is null if no query was ever started.
        if(request != null){
            request.cancel(true);
        }
    }
}
