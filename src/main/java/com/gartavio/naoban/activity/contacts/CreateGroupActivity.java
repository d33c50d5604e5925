/*
 * Lets the user set a group name and pick admins and members, then creates a public open-join chat
 * group through the Hyphenate SDK. onClick opens EditActivity or ChooseContactActivity with a
 * request code. onActivityResult stores the name, the comma-joined uids that verifyParameter and
 * addGroup read, and the usernames that the SDK calls use. The create button runs verifyParameter
 * and then saveGroup. Its success callback stores the group in mEmGroup and hands off to
 * saveAdmins, which adds each admin on a worker thread before the screen closes with RESULT_OK.
 */
package com.gartavio.naoban.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.EditActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.bean.CreateGroupResult;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupManager;
import com.hyphenate.exceptions.HyphenateException;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建新群组页面
 *
 */
public class CreateGroupActivity extends BaseActivity {
    private Button btn_in_createGroupActivity_of_back, btn_in_createGroupActivity_of_create;
    private TextView tv_in_createGroupActivity_of_title;
    private LinearLayout ll_in_createGroupActivity_of_groupName, ll_in_createGroupActivity_of_group_manager,
            ll_in_createGroupActivity_of_groupMember;
    private TextView tv_in_createGroupActivity_of_groupName, tv_in_createGroupActivity_of_admin,
            tv_in_createGroupActivity_of_member;

    /**
     * ADD_GROUP_REQUEST is the what tag passed to CallServer with the add request; the other three
     * are startActivityForResult request codes matched in onActivityResult.
     */
    public static final int ADD_GROUP_REQUEST = 3;
    public static final int CHOOSE_ADMIN = 0;
    public static final int CHOOSE_MEMBER = 1;
    public static final int EDIT_GROUP_NAME = 2;

    /**
     * Comma-joined uids from the contact picker, such as "7,9"; null until the first pick returns,
     * which verifyParameter treats as empty.
     */
    private String adminIds, memberIds;

    /**
     * Kept in a field so onDestroy can cancel it while it is still pending.
     */
    private Request<BaseResultBean> addRequest;

    /**
     * Group handed back by the SDK's create callback; saveAdmins reads its id, so it is set before
     * saveAdmins is called.
     */
    EMGroup mEmGroup;
    /**
     * Usernames from the latest member pick (and, below, admin pick); saveGroup passes the members
     * to the SDK and saveAdmins walks the admins.
     */
    List<String> memberUsernames = new ArrayList<>();
    List<String> adminUsernames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        // findView has to run first, because initEnvents sets text and listeners on the views it
        // looks up.
        findView();
        initEnvents();
    }

    private void findView() {
        btn_in_createGroupActivity_of_back = findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_createGroupActivity_of_create = findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_createGroupActivity_of_title = findViewById(R.id.tv_in_normalTitle_of_title);

        ll_in_createGroupActivity_of_groupName =
                findViewById(R.id.ll_in_createGroupActivity_of_groupName);
        ll_in_createGroupActivity_of_group_manager =
                findViewById(R.id.ll_in_createGroupActivity_of_groupManager);
        ll_in_createGroupActivity_of_groupMember =
                findViewById(R.id.ll_in_createGroupActivity_of_groupMember);

        tv_in_createGroupActivity_of_groupName =
                findViewById(R.id.tv_in_createGroupActivity_of_groupName);
        tv_in_createGroupActivity_of_admin = findViewById(R.id.tv_in_createGroupActivity_of_admin);
        tv_in_createGroupActivity_of_member =
                findViewById(R.id.tv_in_createGroupActivity_of_member);
    }

    private void initEnvents() {
        tv_in_createGroupActivity_of_title.setText(R.string.create_group_title);
        btn_in_createGroupActivity_of_back.setOnClickListener(this);
        btn_in_createGroupActivity_of_create.setOnClickListener(this);
        btn_in_createGroupActivity_of_create.setVisibility(View.VISIBLE);
        btn_in_createGroupActivity_of_create.setText("创建");
        ll_in_createGroupActivity_of_groupMember.setOnClickListener(this);
        ll_in_createGroupActivity_of_group_manager.setOnClickListener(this);
        ll_in_createGroupActivity_of_groupName.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every clickable view shares this activity as listener, so the view id picks the action;
        // the create button goes on only when verifyParameter passes.
        switch (v.getId()) {
            case R.id.ll_in_createGroupActivity_of_groupName: {
                toEditActivity(getResources().getString(R.string.group_name), EDIT_GROUP_NAME);
            }
            break;
            case R.id.ll_in_createGroupActivity_of_groupManager: {
                toChooseContactActivity("联系人", CHOOSE_ADMIN);
            }
            break;
            case R.id.ll_in_createGroupActivity_of_groupMember: {
                toChooseContactActivity("联系人", CHOOSE_MEMBER);
            }
            break;
            case R.id.btn_in_normalTitle_of_leftBtn: {
                finish();
            }
            break;
            case R.id.btn_in_normalTitle_of_rightBtn: {
                if (verifyParameter()) {
                    saveGroup();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Returns true only when the trimmed group name is non-empty and a member pick has produced
     * uids; otherwise it toasts the first missing field, name before members. Admins are optional.
     */
    private boolean verifyParameter() {
        boolean b = false;
        if (TextUtils.isEmpty(tv_in_createGroupActivity_of_groupName.getText().toString().trim()))
            Toast.show("群名称不能为空！");
        else if (TextUtils.isEmpty(memberIds))
            Toast.show("群成员不能为空！");
        else
            b = true;
        return b;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are read, so backing out of a picker or the editor keeps the
        // earlier selection.
        if (resultCode == RESULT_OK) {
            if (requestCode == CHOOSE_ADMIN) {
                adminIds = updateForResult(data, tv_in_createGroupActivity_of_admin, "admin");
            } else if (requestCode == CHOOSE_MEMBER) {
                memberIds = updateForResult(data, tv_in_createGroupActivity_of_member, "user");
            } else if (requestCode == EDIT_GROUP_NAME) {
                // The name editor returns its text under "info"; without that extra the shown name
                // stays as it was.
                if (data.hasExtra("info")) {
                    tv_in_createGroupActivity_of_groupName.setText(data.getStringExtra("info"));
                }
            }
        }
    }

    /**
     * Builds two parallel comma-joined strings: uids are returned and display names go to tv. For
     * example, uids 7 and 9 with realnames "A" and "" plus username "b" return "7,9" and show
     * "A,b". type "user" fills memberUsernames; any other value fills adminUsernames. Without a
     * "selectedUsers" extra, it returns "" and leaves tv and the lists as they were.
     */
    String updateForResult(Intent data, TextView tv, String type) {
        StringBuilder stringBuilder = new StringBuilder();
        if (data.hasExtra("selectedUsers")) {
            List<ContactBean> contacts = data.getParcelableArrayListExtra("selectedUsers");
            StringBuilder builder = new StringBuilder();
            String s = null;
            // a new selection replaces the previous one
            if (type.equals("user"))
                memberUsernames.clear();
            else adminUsernames.clear();
            for (int i = 0; i < contacts.size(); i++) {
                if (TextUtils.isEmpty(contacts.get(i).getRealname())) s = contacts.get(i).getUsername();
                else s = contacts.get(i).getRealname();
                if (i != contacts.size() - 1) {
                    stringBuilder.append(contacts.get(i).getUid() + ",");
                    builder.append(s + ",");
                } else {
                    stringBuilder.append(contacts.get(i).getUid());
                    builder.append(s);
                }

                // The lists get usernames while the returned string gets uids; saveGroup and
                // saveAdmins pass these usernames to the chat SDK.
                if (type.equals("user"))
                    memberUsernames.add(contacts.get(i).getUsername());
                else adminUsernames.add(contacts.get(i).getUsername());
            }
            tv.setText(builder);
        }
        return stringBuilder.toString();
    }

    private void toChooseContactActivity(String title, int requestCode) {
        Intent intent = new Intent(this, ChooseContactActivity.class);
        intent.putExtra("chooseContactActivityTitle", title);
        startActivityForResult(intent, requestCode);
    }

    private void toEditActivity(String editActivityTitle, int requestCode) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("editActivityTitle", editActivityTitle);
        startActivityForResult(intent, requestCode);
    }


    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // On code 0 the data field is parsed as CreateGroupResult and its group id is broadcast
        // under the listen_group action before the screen closes; other codes do nothing here
        // beyond the super call.
        if (response.get().getCode() == 0) {
            Toast.show(response.get().getInfo());
            CreateGroupResult groupResult = JSON.parseObject(response.get().getData(), CreateGroupResult.class);
            Intent intent = new Intent("com.gartavio.naoban.im.listen_group");
            intent.putExtra("groupId", groupResult.getGroupId());
            sendBroadcast(intent);
            finish();
        }
    }

    /**
     * Posts the stored user id and secret, the trimmed name and the admin and member uid strings,
     * with empty type and content, tagged ADD_GROUP_REQUEST so the reply comes back through
     * onSucceed.
     */
    private void addGroup() {
        addRequest = new BaseJsonRequest(URL.URL_GET_ADD_GROUP);
        addRequest.add("user", SharedPreferencesManager.getInstance().getId());
        addRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        addRequest.add("name", tv_in_createGroupActivity_of_groupName.getText().toString().trim());
        addRequest.add("administrator", adminIds);
        addRequest.add("member", memberIds);
        addRequest.add("type", "");
        addRequest.add("content", "");
        CallServer.getRequestInstance().add(this, ADD_GROUP_REQUEST, addRequest,
                this, false, true);
    }

    private void saveGroup() {
        String groupName = tv_in_createGroupActivity_of_groupName.getText().toString().trim();
        String desc = "描述";
        String[] allMembers = memberUsernames.toArray(new String[memberUsernames.size()]);
        String reason = "原因：";
        EMGroupManager.EMGroupOptions option = new EMGroupManager.EMGroupOptions();
        try {
            // Options for the new group: at most 200 users, public style that anyone may join.
            option.maxUsers = 200;
            // The reason is current user, then the prefix, then the name: user "u1" creating "G"
            // gives "u1原因：G".
            reason = EMClient.getInstance().getCurrentUser() + reason + groupName;
            option.style = EMGroupManager.EMGroupStyle.EMGroupStylePublicOpenJoin;
            EMClient.getInstance().groupManager().asyncCreateGroup(groupName, desc, allMembers, reason, option, new EMValueCallBack<EMGroup>() {
                @Override
                public void onSuccess(EMGroup emGroup) {
                    // Both callbacks post their work to the UI thread, since they touch views, the
                    // wait dialog and mEmGroup.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mEmGroup = emGroup;
                            // The wait dialog opened here is closed at the end of saveAdmins;
                            // mEmGroup is set first because saveAdmins needs its id.
                            showWaitDialog();
                            //加管理员
                            saveAdmins();
                        }
                    });

                }

                @Override
                public void onError(int i, String s) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.show(s);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Any exception raised while starting the call is shown as a toast on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.show(e.getLocalizedMessage());
                }
            });
        }
    }

    private void saveAdmins() {
        // addGroupAdmin blocks and throws HyphenateException, so the loop runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String strAdmin : adminUsernames) {
                    // Each admin is tried on its own: a failure toasts its message and the loop
                    // moves on to the next name.
                    try {
                        EMClient.getInstance().groupManager().addGroupAdmin(mEmGroup.getGroupId(), strAdmin);
                    } catch (HyphenateException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.show(e.getLocalizedMessage());
                            }
                        });
                    }
                }

                // Runs after every admin has been tried, even if some failed, and at once when
                // there are no admins; the screen closes with RESULT_OK either way.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWaitDialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the server request if one was made, so its reply is not delivered after the
        // activity is gone.
        if (addRequest != null)
            addRequest.cancel();
    }
}
