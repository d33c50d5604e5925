/*
 * Hosts the four-tab home screen and starts background work after login. A RadioGroup decides
 * which of four fragments fills the content container, replacing it on each tab change. onResume
 * can force the message tab when the launching intent carries showMessageFragment. On creation it
 * queries the group list with the stored id and secret; the reply saves group ids and starts
 * MsgService if it is not running. onSucceed also parses schedule and task replies, keyed by the
 * what constants. EventBus ReceiveMesEvent posts refresh the unread badge and the conversation
 * list, and each badge update sends a widget broadcast.
 */
package com.gartavio.naoban.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.fragment.ContactsFragment;
import com.gartavio.naoban.activity.fragment.ShareFragment;
import com.gartavio.naoban.activity.fragment.WorkspaceFragment;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.GroupInfoBean;
import com.gartavio.naoban.bean.PagerDataBean;
import com.gartavio.naoban.bean.ScheduleInfoBean;
import com.gartavio.naoban.bean.TaskInfoBean;
import com.gartavio.naoban.event.ReceiveMesEvent;
import com.gartavio.naoban.im.MsgService;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.CommonUtils;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.common.NavigateUtil;
import com.common.UpdateManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.ui.EaseConversationListFragment;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioButton rb_in_mainActivity_of_workSpace, rb_in_mainActivity_of_msg, rb_in_mainActivity_of_share, rb_in_mainActivity_of_contacts;
    private RadioGroup rg_in_mainActivity_of_tabWidget;
    /**
     * CallServer returns these as what in onSucceed, where each selects how the data is parsed.
     */
    private static final int QUERY_GROUP_LIST_WHAT = 0;
    private static final int QUERY_SCHEDULE_LIST = 1;
    private static final int QUERY_TASK_LIST_WHAT = 2;
    private WorkspaceFragment workspaceFragment;
    private EaseConversationListFragment conversationListFragment;
    private ShareFragment shareFragment;
    private ContactsFragment contactsFragment;
    private FragmentManager fragmentManager;
    private RestRequest<BaseResultBean> queryGroupListRequest;
    private String groupId;
    private List<GroupInfoBean> groups;
    private boolean newGroup;
    private static int index_of_workSpace_tab = 0, index_of_msg_tab = 1, index_of_share_tab = 2, index_of_contacts_tab = 3;
    private boolean showMessageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initData();
        // EventBus throws when an already-registered subscriber registers again, so the check
        // prevents a crash on repeat registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void initView() {
        rb_in_mainActivity_of_workSpace = findViewById(R.id.rb_in_mainActivity_of_workSpace);
        rb_in_mainActivity_of_msg = findViewById(R.id.rb_in_mainActivity_of_msg);
        rb_in_mainActivity_of_share = findViewById(R.id.rb_in_mainActivity_of_share);
        rb_in_mainActivity_of_contacts = findViewById(R.id.rb_in_mainActivity_of_contacts);
        rg_in_mainActivity_of_tabWidget = findViewById(R.id.rg_in_mainActivity_of_tabWidget);
        // The initial check happens before the listener is attached, because the fragments are
        // created later in initData. onResume shows the first fragment instead.
        rg_in_mainActivity_of_tabWidget.check(R.id.rb_in_mainActivity_of_workSpace);
        rg_in_mainActivity_of_tabWidget.setOnCheckedChangeListener(this);
    }

    private void initData() {
        startWidgetService();
        // Sent before the fragments exist; the reply is handled later in onSucceed.
        queryGroupList(false);
        workspaceFragment = new WorkspaceFragment();
        conversationListFragment = new EaseConversationListFragment();
        conversationListFragment.setConversationListItemClickListener(new EaseConversationListFragment.EaseConversationListItemClickListener() {
            @Override
            public void onListItemClicked(EMConversation conversation) {
                NavigateUtil.enterChatNewActivity(MainActivity.this, conversation);
            }
        });
        shareFragment = new ShareFragment();
        contactsFragment = new ContactsFragment();
        fragmentManager = getSupportFragmentManager();
        Handler handler = new Handler();
        // Runs the update check 1000 ms after creation on the main-thread handler, without holding
        // up the first frame.
        handler.postDelayed(new Runnable() {
            public void run() {
                //execute the task
                UpdateManager manager = new UpdateManager(MainActivity.this);
                manager.checkUpdateInfo();
            }
        }, 1000);


    }

    /**
     * 消息未读数更新
     */
    private void updateMessageIcon() {
        // Any unread message across all conversations selects the new-message icon. The widget
        // broadcast is sent on every call, whatever the count.
        if (EMClient.getInstance().chatManager().getUnreadMessageCount() > 0) {
            rb_in_mainActivity_of_msg.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_of_new_message_tab, 0, 0);
        } else {
            rb_in_mainActivity_of_msg.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_of_message_tab, 0, 0);
        }
        Intent intent = new Intent("com.gartavio.action.widget.msg_count_update");
        sendBroadcast(intent);
    }

    /**
     * MAIN delivery means views and the fragment can be touched here whichever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetDataEvent(ReceiveMesEvent event) {
        updateMessageIcon();
        conversationListFragment.refresh();

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only workspaceFragment receives forwarded results; the other tab fragments do not get
        // them here.
        if (workspaceFragment != null) {
            workspaceFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_in_mainActivity_of_workSpace:
                showFragment(workspaceFragment);
                break;
            case R.id.rb_in_mainActivity_of_msg:
                showFragment(conversationListFragment);
                break;
            case R.id.rb_in_mainActivity_of_share:
                showFragment(shareFragment);
                break;
            case R.id.rb_in_mainActivity_of_contacts:
                showFragment(contactsFragment);
                break;

            default:
                break;
        }
    }

    /**
     * replace removes whatever the container holds. The null check covers calls made before
     * initData has built the fragments.
     */
    private void showFragment(Fragment f) {
        if (f != null) {
            fragmentManager.beginTransaction().replace(R.id.fl_in_mainActivity_of_content, f).commit();
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // A non-zero code skips every branch, so stored groups, ids and tasks keep their previous
        // values.
        if (response.get().getCode() == 0) {
            switch (what) {
                case QUERY_GROUP_LIST_WHAT:
                    // Arrays.asList gives a fixed-size list, so callers of getGroups cannot add to
                    // or remove from it.
                    groups = Arrays.asList(JSON.parseObject(response.get().getData(), GroupInfoBean[].class));
                    List<String> groupIds = new ArrayList<>();
                    for (GroupInfoBean group : groups) {
                        groupIds.add(group.getId() + "");
                    }
                    // The ids are stored, and MsgService started, only when newGroup is false and
                    // the service is not running; a running service leaves the stored set
                    // unchanged. The HashSet drops duplicate ids.
                    if (!newGroup && !CommonUtils.isServiceRunning(MainActivity.this, MsgService.class.getName())) {
                        Set<String> groupIdSet = new HashSet<>(groupIds);
                        SharedPreferencesManager.getInstance().setGroupIds(groupIdSet);
                        Intent intent = new Intent(MainActivity.this, MsgService.class);
                        startService(intent);
                    }

                    break;
                case QUERY_SCHEDULE_LIST:
                    PagerDataBean<ScheduleInfoBean> pagerDataBean = JSON.parseObject(response.get().getData(), PagerDataBean.class);
                    // getList() is turned back into JSON text so it can be parsed as a typed
                    // ScheduleInfoBean array.
                    List<ScheduleInfoBean> scheduleInfoBeans = Arrays.asList(JSON.parseObject(pagerDataBean.getList().toString(), ScheduleInfoBean[].class));
                    break;
                case QUERY_TASK_LIST_WHAT:
                    PagerDataBean pager = JSON.parseObject(response.get().getData(), PagerDataBean.class);
                    List<TaskInfoBean> taskInfoBeans = Arrays.asList(JSON.parseObject(pager.getList().toString(), TaskInfoBean[].class));
                    // Each task becomes "id:title:content": id 7, title "A", content "B" gives
                    // "7:A:B". The set collapses identical strings.
                    Set<String> tasks = new HashSet<>();
                    for (TaskInfoBean bean : taskInfoBeans) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(bean.getId()).append(":").append(bean.getTitle()).append(":").append(bean.getContent());
                        tasks.add(sb.toString());
                    }
                    SharedPreferencesManager.getInstance().setTasks(tasks);

                    break;

            }
        }
    }

    /**
     * 获取列表
     *
     * @param showDialog
     */
    private void queryGroupList(boolean showDialog) {
        queryGroupListRequest = new BaseJsonRequest(URL.URL_GET_QUERY_GROUP_LIST);
        // Uses the id and secret that LoginActivity stored from its verification reply.
        queryGroupListRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryGroupListRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        // The last argument is the showDialog flag passed in by the caller.
        CallServer.getRequestInstance().add(this, QUERY_GROUP_LIST_WHAT, queryGroupListRequest, this, false, showDialog);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a group query still pending and undoes the EventBus registration made in
        // onCreate.
        if (queryGroupListRequest != null) {
            queryGroupListRequest.cancel(true);
        }
        EventBus.getDefault().unregister(this);
    }
    /**
     * Logs every signing certificate of this package as character text, one per line, under the
     * tag "signature".
     */
    void getSign() {

        StringBuilder builder = new StringBuilder();

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            for (Signature signature : signatures) {
                builder.append(signature.toCharsString() + "\n");
            }
            Log.e("signature", builder.toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Null until the first successful group-list reply.
     */
    public List<GroupInfoBean> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupInfoBean> groups) {
        this.groups = groups;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateMessageIcon();
        // The extra is read once and then removed, so a later onResume does not force the message
        // tab again.
        if (getIntent().hasExtra("showMessageFragment")) {
            showMessageFragment = getIntent().getBooleanExtra("showMessageFragment", false);
            Logger.e("showMessageFragment = " + getIntent().getBooleanExtra("showMessageFragment", false));
            getIntent().removeExtra("showMessageFragment");
        }
        if (showMessageFragment) {
            showFragment(conversationListFragment);
            // If this changes the checked button, the listener replaces the content with the same
            // fragment a second time.
            rb_in_mainActivity_of_msg.setChecked(true);

            // Reset so only this resume honours the request.
            showMessageFragment = false;
        } else if (fragmentManager.findFragmentById(R.id.fl_in_mainActivity_of_content) == null) {
            showFragment(workspaceFragment);
            rb_in_mainActivity_of_workSpace.setChecked(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after onNewIntent, so replacing the intent here lets it see the new
        // showMessageFragment extra.
        setIntent(intent);
        if (getIntent().hasExtra("showMessageFragment")) {
            Logger.e("onNewIntent showMessageFragment = " + getIntent().getBooleanExtra("showMessageFragment", false));
        }
    }

}
