/*
 * Shows the groups held by the local Hyphenate chat client and opens a group chat when one is
 * tapped. refresh reads all groups from EMClient's group manager, builds a new adapter, fills it
 * and ends the pull spinner. refresh runs on create, on a pull, on a RESULT_OK return from the
 * chat screen, and on each DeleteGroupEvent posted to EventBus. The activity registers itself with
 * the default EventBus in onCreate.
 */
package com.gartavio.naoban.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.adapter.GroupListNewAdapter;
import com.gartavio.naoban.event.DeleteGroupEvent;
import com.gartavio.naoban.im.ChatNewActivity;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupListNewActivity extends BaseActivity {

    private static final int CHAT = 11;

    private PtrRecyclerView rv_in_groupListActivity_of_group;
    private TextView tv_in_groupListActivity_of_title;
    private Button btn_in_groupListActivity_of_back;

    private GroupListNewAdapter groupListNewAdapter;

    /**
     * This is the latest snapshot from the group manager, replaced on every refresh.
     */
    protected List<EMGroup> grouplist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_group_list);
        initView();
        initData();
        refresh();
        // The isRegistered check avoids the exception EventBus throws when the same subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void initView() {
        btn_in_groupListActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_groupListActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        rv_in_groupListActivity_of_group = (PtrRecyclerView) findViewById(R.id.rv_in_groupListActivity_of_group);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The event is delivered on the main thread, so refresh can touch the list views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetDataEvent(DeleteGroupEvent event) {
        refresh();
    }

    private void refresh() {
        // This reads the groups the chat client already holds; no server request is made here, so
        // no failure callback exists.
        grouplist = EMClient.getInstance().groupManager().getAllGroups();

        // A fresh adapter is created and attached on every refresh, so the click listener and the
        // data are set on the new instance each time.
        groupListNewAdapter = new GroupListNewAdapter(this);
        rv_in_groupListActivity_of_group.setAdapter(groupListNewAdapter);
        groupListNewAdapter.setOnItemClickListener(this);
        groupListNewAdapter.replaceDatas(grouplist);
        // The pull spinner is stopped on every call, whether or not a pull started it, because
        // refresh finishes synchronously.
        rv_in_groupListActivity_of_group.onRefreshComplete();
    }


    private void initData() {
        // No adapter is set here; refresh, which onCreate calls right after initData, attaches it.
        LinearLayoutManager manger = new LinearLayoutManager(BaseApplication.getInstance());
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_groupListActivity_of_group.setLayoutManager(manger);
        rv_in_groupListActivity_of_group.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        rv_in_groupListActivity_of_group.setOnRefreshListener(this);

        tv_in_groupListActivity_of_title.setText("群列表");
        btn_in_groupListActivity_of_back.setOnClickListener(this);

    }

    @Override
    public void onItemClick(int position, Object data) {
        Intent i = new Intent(this, ChatNewActivity.class);
        // 2: group chat
        i.putExtra("chatType", 2);
        i.putExtra("userId", ((EMGroup) data).getGroupId());
        // The group id goes in the "userId" extra, and the chat is started for a result so that a
        // RESULT_OK return refreshes the list.
        startActivityForResult(i, CHAT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == CHAT) {
            refresh();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 左按钮
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }

    @Override
    public void onPullDownToRefresh(final PullToRefreshBase refreshView) {
        refresh();

    }
}
