/*
 * Lets the user pick members of the group named by the "type" and "id" intent extras and returns
 * the picks to the caller. onCreate binds the title bar and the list, reads the optional title,
 * queryMode, type and id extras, then calls queryContactList at once; a pull gesture repeats the
 * same request. onSucceed replaces the adapter rows with the parsed MemberBean array. Taps toggle
 * entries in selectedUsers in step with the adapter's marks, with single choice in RESPONSIBILITY
 * mode. The ensure button returns the list as the "selectedUsers" extra with RESULT_OK.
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
import com.gartavio.naoban.activity.adapter.MemberListAdapter;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.MemberBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChooseMemberActivity extends BaseActivity {
    /**
     * onSucceed parses every answer the same way, whichever of these codes it carries.
     */
    private static final int QUERY_USER_LIST = 0x00;
    private static final int QUERY_CONTACT_LIST = 0x01;
    private Button btn_in_chooseContactActivity_of_back;
    private Button btn_in_chooseContactActivity_of_ensure;
    private TextView tv_in_chooseContactActivity_of_title;
    private PtrRecyclerView rv_in_chooseContactActivity_of_member;
    private MemberListAdapter<MemberBean> memberListAdapter;
    /**
     * Group selector sent with every member request. type stays 0 and id stays null when the
     * intent lacks those extras.
     */
    private int type;
    private String id;

    public class TaskState {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_member);
        initView();
        initData();
    }

    private void initView() {
        btn_in_chooseContactActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_chooseContactActivity_of_ensure = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_chooseContactActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        rv_in_chooseContactActivity_of_member = (PtrRecyclerView) findViewById(R.id.rv_in_chooseMemberActivity_of_member);
    }


    /**
     * Values for the "queryMode" extra. In onItemClick, RESPONSIBILITY limits the selection to one
     * row; the member request does not send the mode.
     */
    public class QueryMode {
        public static final int ALL_USER = 0;
        public static final int RESPONSIBILITY = 1;
        public static final int EMPLOYEE = 2;
    }

    /**
     * Picks in tap order. initData creates it as an ArrayList, which the cast in onClick relies
     * on; contains and remove match entries by MemberBean equality.
     */
    private List<MemberBean> selectedUsers;

    private int queryMode = QueryMode.ALL_USER;

    private void initData() {
        memberListAdapter = new MemberListAdapter<MemberBean>(BaseApplication.getInstance());
        // The activity handles item taps, button clicks and pulls itself, through its overrides
        // below.
        memberListAdapter.setOnItemClickListener(this);
        LinearLayoutManager manger = new LinearLayoutManager(this);
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        memberListAdapter.setMode(-1);
        rv_in_chooseContactActivity_of_member.setLayoutManager(manger);
        rv_in_chooseContactActivity_of_member.setAdapter(memberListAdapter);
        rv_in_chooseContactActivity_of_member.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        rv_in_chooseContactActivity_of_member.setOnRefreshListener(this);
        if (getIntent().hasExtra("chooseContactActivityTitle")) {
            tv_in_chooseContactActivity_of_title.setText(getIntent().getStringExtra("chooseContactActivityTitle"));
        }

        if (getIntent().hasExtra("queryMode")) {
            queryMode = getIntent().getIntExtra("queryMode", QueryMode.ALL_USER);
        }
        // Both are read before queryContactList below, which sends them as request parameters.
        if(getIntent().hasExtra("type")){
            type = getIntent().getIntExtra("type",-1);
        }
        if(getIntent().hasExtra("id")){
            id = getIntent().getStringExtra("id");
        }

        btn_in_chooseContactActivity_of_back.setOnClickListener(this);
        btn_in_chooseContactActivity_of_ensure.setOnClickListener(this);
        btn_in_chooseContactActivity_of_ensure.setVisibility(View.VISIBLE);
        btn_in_chooseContactActivity_of_ensure.setText("确定");
        selectedUsers = new ArrayList<MemberBean>();
        // Starts the first load directly; rows appear only once onSucceed answers.
        queryContactList();
    }

    @Override
    public void onItemClick(int position, Object data) {
        if (data instanceof MemberBean) {
            MemberBean memberBean = (MemberBean) data;
            // Tapping a row that is already picked unpicks it in both the list and the adapter.
            if (selectedUsers.contains(memberBean)) {
                selectedUsers.remove(memberBean);
                memberListAdapter.removeSelect(position);
            } else {
                // Single choice clears the old pick and redraws its row before marking the new
                // one. Example: row 0 is picked and the user taps row 3, so row 0 is cleared and
                // refreshed and row 3 is marked, leaving one pick.
                if (queryMode == QueryMode.RESPONSIBILITY) {
                    selectedUsers.clear();
                    int pos = memberListAdapter.getLastSelect();
                    if (pos != -1) {
                        memberListAdapter.clearSelect();
                        memberListAdapter.notifyItemChanged(pos);
                    }
                }
                memberListAdapter.addSelect(position);
                selectedUsers.add(memberBean);
            }
            // Redraws the tapped row in both branches so its mark matches selectedUsers.
            memberListAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                // Leaves with the default RESULT_CANCELED and no list.
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                Intent intent = new Intent();
                // An empty list is still returned when nothing is picked.
                intent.putParcelableArrayListExtra("selectedUsers", (ArrayList) selectedUsers);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Only code 0 replaces the list; every answer ends the pull indicator. Unlike the contact
     * picker, the current user is not appended.
     */
    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        if (response.get().getCode() == 0) {
            // The answer is parsed as a flat MemberBean array, and the what code is not checked.
            ArrayList<MemberBean> list = new ArrayList<MemberBean>(Arrays.asList(JSON.parseObject(response.get().getData(), MemberBean[].class)));

            memberListAdapter.replaceDatas(list);
            memberListAdapter.notifyDataSetChanged();
        }
        rv_in_chooseContactActivity_of_member.onRefreshComplete();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        // Keeps the old rows and only stops the pull indicator, so the user can pull again to
        // retry.
        rv_in_chooseContactActivity_of_member.onRefreshComplete();
    }

    private void queryUserList() {
        String url = "";
        if (queryMode == QueryMode.ALL_USER) {
            url = URL.URL_GET_QUERY_CONTACTS_LIST;
        } else if (queryMode == QueryMode.EMPLOYEE || queryMode == QueryMode.RESPONSIBILITY) {
            url = URL.URL_GET_QUERY_EMPLOYEE_LIST;
        }
        Request<BaseResultBean> userListRequest = new BaseJsonRequest(url);
        userListRequest.add("user", SharedPreferencesManager.getInstance().getId());
        userListRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        CallServer.getRequestInstance().add(this, QUERY_USER_LIST, userListRequest, this, true, true);
    }

    /**
     * Held so that onDestroy can cancel it; each load replaces it with the newest request.
     */
    private Request<BaseResultBean> queryContactRequest;

    private void queryContactList() {
        // Unlike the contact picker, this request also carries the type and id values read from
        // the intent.
        queryContactRequest = new BaseJsonRequest(URL.URL_GET_LIST_CHENGYUAN);
        // The stored id is sent as "user" and the getSecrete value as "password", both read from
        // preferences on each call.
        queryContactRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryContactRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        queryContactRequest.add("type", type);
        queryContactRequest.add("id", id);
        CallServer.getRequestInstance().add(this, QUERY_CONTACT_LIST, queryContactRequest, this, true, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if initData never reached queryContactList.
        if (queryContactRequest != null) {
            queryContactRequest.cancel();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A pull always repeats the member request with the same type and id; queryMode does not
        // change the endpoint here.
        queryContactList();
    }
}
