/*
 * Loads the signed-in user's groups from the server into a pull-to-refresh list and opens a chat
 * for a tapped group. queryGroupList posts the stored id and password under QUERY_GROUP_LIST_WHAT.
 * onSucceed parses the data field into GroupInfoBean items and replaces the adapter contents, and
 * both onSucceed and onFailed stop the refresh spinner. A tap builds the group's member list and
 * starts ChatActivity for a result; a RESULT_OK return queries the list again without the dialog.
 * The latest request is held in a field and cancelled on destroy.
 */
package com.gartavio.naoban.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.adapter.GroupListAdapter;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.GroupInfoBean;
import com.gartavio.naoban.bean.MemberBean;
import com.gartavio.naoban.im.ChatActivity;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @desc 群列表
 */

public class GroupListActivity extends BaseActivity {

    /**
     * This is the request code for the chat screen; onActivityResult reloads the list only for
     * this code together with RESULT_OK.
     */
    private static final int CHAT = 11;

    private PtrRecyclerView rv_in_groupListActivity_of_group;
    private TextView tv_in_groupListActivity_of_title;
    private Button btn_in_groupListActivity_of_back;

    private GroupListAdapter<GroupInfoBean> groupListAdapter;

    private static final int QUERY_GROUP_LIST_WHAT = 0;  // 查询群列表

    /**
     * This field holds only the most recent query, because each queryGroupList call replaces it,
     * so onDestroy cancels just that one.
     */
    private RestRequest<BaseResultBean> request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_group_list);
        initView();
        initData();
    }

    private void initView() {
        btn_in_groupListActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_groupListActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        rv_in_groupListActivity_of_group = (PtrRecyclerView) findViewById(R.id.rv_in_groupListActivity_of_group);
    }

    private void initData() {
        groupListAdapter = new GroupListAdapter<>(BaseApplication.getInstance());
        groupListAdapter.setOnItemClickListener(this);
        rv_in_groupListActivity_of_group.setLayoutManager(new LinearLayoutManager(BaseApplication.getInstance()));
        rv_in_groupListActivity_of_group.setAdapter(groupListAdapter);
        // Only pulling from the top is enabled, and that pull drives onPullDownToRefresh.
        rv_in_groupListActivity_of_group.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        rv_in_groupListActivity_of_group.setOnRefreshListener(this);

        tv_in_groupListActivity_of_title.setText("群列表");
        btn_in_groupListActivity_of_back.setOnClickListener(this);

        // The first load shows the progress dialog; reloads from a pull or a chat return pass
        // false instead.
        queryGroupList(true);
    }

    @Override
    public void onItemClick(int position, Object data) {
        // Members are ordered owner first, then administrators, then plain members. Level 1 marks
        // the owner and level 2 the administrators, while plain members keep whatever level
        // fastjson parsed.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("receiverId", String.valueOf(((GroupInfoBean) data).getId()));
        List<MemberBean> members = new ArrayList<>();
        MemberBean owner = new MemberBean();
        // The owner id arrives as text and must be decimal integer text, otherwise
        // Integer.parseInt throws NumberFormatException.
        owner.setId(Integer.parseInt(((GroupInfoBean) data).getOwner()));
        owner.setUsername(((GroupInfoBean) data).getOwner_name());
        owner.setPortrait(((GroupInfoBean) data).getOwner_portrait());
        owner.setLevel(1);
        members.add(owner);
        // The administrator and member fields hold JSON arrays of member objects, which fastjson
        // decodes into MemberBean arrays.
        MemberBean[] admins = JSON.parseObject(((GroupInfoBean) data).getAdministrator(), MemberBean[].class);
        for (int i = 0; i < admins.length; i++) {
            admins[i].setLevel(2);
            members.add(admins[i]);
        }
        MemberBean[] memberBeens = JSON.parseObject(((GroupInfoBean) data).getMember(), MemberBean[].class);
        for (int i = 0; i < memberBeens.length; i++) {
            members.add(memberBeens[i]);
        }

        // The cast holds because members was created as an ArrayList; putParcelableArrayListExtra
        // carries the list only because MemberBean is Parcelable.
        intent.putParcelableArrayListExtra("members", (ArrayList<? extends Parcelable>) members);

        intent.putExtra("receiverName", ((GroupInfoBean) data).getName());
        // The chat is started for a result so that a RESULT_OK return can trigger a reload without
        // the dialog.
        startActivityForResult(intent, CHAT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == CHAT) {
            queryGroupList(false);
        }
    }

    @Override
    public void onClick(View view) {
        // Unlike EditPositionActivity, this method does not call super.onClick, so only the back
        // button is handled here.
        switch (view.getId()) {
            // 左按钮
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);

        switch (what) {
            case QUERY_GROUP_LIST_WHAT:
                if (response.get().getCode() == 0) {
                    // Arrays.asList gives a fixed-size list over the parsed array, and
                    // replaceDatas receives that list directly. For example, data "[{...},{...}]"
                    // yields two groups.
                    List<GroupInfoBean> list = Arrays.asList(JSON.parseObject(response.get().getData(), GroupInfoBean[].class));
                    groupListAdapter.replaceDatas(list);
                    groupListAdapter.notifyDataSetChanged();
                }
                // Every answer stops the pull spinner, a refusal too. onFailed stops it on error.
                rv_in_groupListActivity_of_group.onRefreshComplete();
                break;
        }
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        switch (what) {
            case QUERY_GROUP_LIST_WHAT:
                rv_in_groupListActivity_of_group.onRefreshComplete();
                break;
        }
    }

    private void queryGroupList(boolean showDialog) {
        request = new BaseJsonRequest(URL.URL_GET_QUERY_GROUP_LIST);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());

        // showDialog is passed as the last CallServer flag, so only the first load from initData
        // shows the dialog.
        CallServer.getRequestInstance().add(this, QUERY_GROUP_LIST_WHAT, request, this, true, showDialog);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void onPullDownToRefresh(final PullToRefreshBase refreshView) {
        // A pull reload skips the dialog because the list's own spinner is already showing;
        // onSucceed or onFailed stops that spinner.
        queryGroupList(false);
    }
}
