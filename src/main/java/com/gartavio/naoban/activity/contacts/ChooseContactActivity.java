/*
 * Lets the user pick contacts from a list fetched from the server and returns the picks to the
 * calling activity. onCreate binds the title-bar views and the list, and reads the optional title
 * and queryMode extras. It then starts the first load through the same onPullDownToRefresh path
 * that a pull gesture uses. Depending on queryMode, the load goes to the employee endpoint or the
 * contacts endpoint, and onSucceed turns either answer into ContactBean rows. Taps toggle rows in
 * selectedUsers, kept in step with the adapter's selection marks. The ensure button returns that
 * list as the "selectedUsers" extra with RESULT_OK.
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
import com.gartavio.naoban.activity.adapter.ContactListAdapter;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.bean.EmployeeBean;
import com.gartavio.naoban.bean.OrganizationInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChooseContactActivity extends BaseActivity {
    /**
     * Request codes passed to CallServer and echoed back as the what argument of onSucceed, where
     * they decide how the response data is parsed.
     */
    private static final int QUERY_USER_LIST = 0x00;
    private static final int QUERY_CONTACT_LIST = 0x01;
    private Button btn_in_chooseContactActivity_of_back;
    private Button btn_in_chooseContactActivity_of_ensure;
    private TextView tv_in_chooseContactActivity_of_title;
    private PtrRecyclerView rv_in_chooseContactActivity_of_contact;
    private ContactListAdapter<ContactBean> contactListAdapter;
    public class TaskState {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contact);
        initView();
        initData();
    }

    private void initView() {
        btn_in_chooseContactActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_chooseContactActivity_of_ensure = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_chooseContactActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        rv_in_chooseContactActivity_of_contact = (PtrRecyclerView) findViewById(R.id.rv_in_chooseContactActivity_of_contact);
    }


    /**
     * Values accepted in the "queryMode" extra. EMPLOYEE loads from the employee endpoint,
     * RESPONSIBILITY limits the selection to at most one row, and ALL_USER is the default when the
     * extra is absent.
     */
    public class QueryMode {
        public static final int ALL_USER = 0;
        public static final int RESPONSIBILITY = 1;
        public static final int EMPLOYEE = 2;
    }

    /**
     * Picks in tap order. initData creates it as an ArrayList, which the cast in onClick depends
     * on; contains and remove match entries by ContactBean equality.
     */
    private List<ContactBean> selectedUsers;

    private int queryMode = QueryMode.ALL_USER;

    private void initData() {
        contactListAdapter = new ContactListAdapter<ContactBean>(BaseApplication.getInstance());
        // The activity itself receives item taps, button clicks and pull-to-refresh callbacks,
        // through its onItemClick, onClick and onPullDownToRefresh overrides.
        contactListAdapter.setOnItemClickListener(this);
        LinearLayoutManager manger = new LinearLayoutManager(this);
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_chooseContactActivity_of_contact.setLayoutManager(manger);
        rv_in_chooseContactActivity_of_contact.setAdapter(contactListAdapter);
        rv_in_chooseContactActivity_of_contact.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        rv_in_chooseContactActivity_of_contact.setOnRefreshListener(this);
        if (getIntent().hasExtra("chooseContactActivityTitle")) {
            tv_in_chooseContactActivity_of_title.setText(getIntent().getStringExtra("chooseContactActivityTitle"));
        }

        // Read before the first load so that the initial request already targets the endpoint for
        // this mode.
        if (getIntent().hasExtra("queryMode")) {
            queryMode = getIntent().getIntExtra("queryMode", QueryMode.ALL_USER);
        }

        btn_in_chooseContactActivity_of_back.setOnClickListener(this);
        btn_in_chooseContactActivity_of_ensure.setOnClickListener(this);
        btn_in_chooseContactActivity_of_ensure.setVisibility(View.VISIBLE);
        btn_in_chooseContactActivity_of_ensure.setText("确定");
        // Must exist before the first load and before any tap reaches onItemClick.
        selectedUsers = new ArrayList<ContactBean>();
        // Triggers the first load directly; the list is filled only when onSucceed answers.
        onPullDownToRefresh(rv_in_chooseContactActivity_of_contact);
    }

    @Override
    public void onItemClick(int position, Object data) {
        if (data instanceof ContactBean) {
            ContactBean contactBean = (ContactBean) data;
            // Tapping a row that is already picked unpicks it in both the list and the adapter, so
            // the same row can be toggled any number of times.
            if (selectedUsers.contains(contactBean)) {
                selectedUsers.remove(contactBean);
                contactListAdapter.removeSelect(position);
            } else {
                // Single-choice mode drops the previous pick and redraws its row unselected before
                // marking the new one. Example: row 2 is chosen and the user taps row 5, so the
                // list is cleared, row 2 is cleared and refreshed, then row 5 is added, leaving
                // one pick.
                if (queryMode == QueryMode.RESPONSIBILITY) {
                    selectedUsers.clear();
                    int pos = contactListAdapter.getLastSelect();
                    if (pos != -1) {
                        contactListAdapter.clearSelect();
                        contactListAdapter.notifyItemChanged(pos);
                    }
                }
                contactListAdapter.addSelect(position);
                selectedUsers.add(contactBean);
            }
            // Redraws the tapped row in both branches so its mark matches selectedUsers.
            contactListAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                // Finishes without setResult, so the caller gets the default RESULT_CANCELED and
                // no list.
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                Intent intent = new Intent();
                // Sent even when nothing is picked, as an empty list.
                intent.putParcelableArrayListExtra("selectedUsers", (ArrayList) selectedUsers);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Only code 0 replaces the list; every answer ends the pull indicator. The current user, built
     * from stored preferences, is appended last. For example, 3 contacts from the server show as 4
     * rows, with the user at index 3.
     */
    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        if (response.get().getCode() == 0) {
            // The employee endpoint answers with organizations, which employees() flattens; the
            // contacts endpoint answers with a flat ContactBean array. Arrays.asList is copied
            // into an ArrayList because the fixed-size list it returns would throw on the add
            // below.
            ArrayList<ContactBean> list = what == QUERY_USER_LIST ? employees(response.get().getData()) : new ArrayList<ContactBean>(Arrays.asList(JSON.parseObject(response.get().getData(), ContactBean[].class)));
            ContactBean contactBean = new ContactBean();
            contactBean.setPortrait(SharedPreferencesManager.getInstance().getPortrait());
            contactBean.setRealname(SharedPreferencesManager.getInstance().getRealName());
            contactBean.setUsername(SharedPreferencesManager.getInstance().getUserName());
            contactBean.setUid(SharedPreferencesManager.getInstance().getId());
            list.add(contactBean);
            contactListAdapter.replaceDatas(list);
            contactListAdapter.notifyDataSetChanged();
        }
        rv_in_chooseContactActivity_of_contact.onRefreshComplete();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        // A failed request leaves the current rows in place and only stops the pull indicator, so
        // a later pull can retry.
        rv_in_chooseContactActivity_of_contact.onRefreshComplete();
    }

    /**
     * Chooses the endpoint from queryMode: ALL_USER uses the contacts list, while EMPLOYEE and
     * RESPONSIBILITY use the employee list. The answer arrives with what set to QUERY_USER_LIST,
     * so onSucceed parses it through employees().
     */
    private void queryUserList() {
        String url = "";
        if (queryMode == QueryMode.ALL_USER) {
            url = URL.URL_GET_QUERY_CONTACTS_LIST;
        } else if (queryMode == QueryMode.EMPLOYEE || queryMode == QueryMode.RESPONSIBILITY) {
            url = URL.URL_GET_QUERY_EMPLOYEE_LIST;
        }
        Request<BaseResultBean> userListRequest = new BaseJsonRequest(url);
        // Both values come from stored preferences: the id is sent as "user" and the getSecrete
        // value as "password".
        userListRequest.add("user", SharedPreferencesManager.getInstance().getId());
        userListRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        CallServer.getRequestInstance().add(this, QUERY_USER_LIST, userListRequest, this, true, true);
    }

    /**
     * Held so that onDestroy can cancel it; each queryContactList call overwrites it with the
     * newest request.
     */
    private Request<BaseResultBean> queryContactRequest;

    /**
     * 员工列表：各组织的全部成员，同一个人只出现一次，不含自己（自己总是加在最后）
     */
    private ArrayList<ContactBean> employees(String data) {
        ArrayList<ContactBean> list = new ArrayList<ContactBean>();
        Set<String> ids = new HashSet<String>();
        ids.add(SharedPreferencesManager.getInstance().getId());
        for (OrganizationInfoBean organization : JSON.parseObject(data, OrganizationInfoBean[].class)) {
            for (EmployeeBean employee : organization.getMembers()) {
                // HashSet.add returns false for an id already seen, including the user's own id
                // seeded above. Example: organizations {1,2} and {2,3} with own id 3 give rows 1
                // and 2, and onSucceed then appends the user for three rows.
                if (ids.add(employee.getId())) {
                    ContactBean contactBean = new ContactBean();
                    contactBean.setUid(employee.getId());
                    contactBean.setUsername(employee.getUsername());
                    contactBean.setRealname(employee.getRealname());
                    contactBean.setPortrait(employee.getPortrait());
                    list.add(contactBean);
                }
            }
        }
        return list;
    }

    /**
     * Asks for the contacts list (queryMode EMPLOYEE asks queryUserList instead: onPullDownToRefresh).
     */
    private void queryContactList() {
        queryContactRequest = new BaseJsonRequest(URL.URL_GET_QUERY_CONTACTS_LIST);
        queryContactRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryContactRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        CallServer.getRequestInstance().add(this, QUERY_CONTACT_LIST, queryContactRequest, this, true, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no contact-list request was ever made, as in EMPLOYEE mode, where only
        // queryUserList runs.
        if (queryContactRequest != null) {
            queryContactRequest.cancel();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // initData also calls this for the first load, so the initial fill and every pull take the
        // same branch.
        if (queryMode == QueryMode.EMPLOYEE) {
            queryUserList();
        } else {
            queryContactList();
        }
    }
}
