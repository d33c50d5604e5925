/*
 * Shows the members of a chat group and, for the group's owner or admins, offers a menu to add or
 * remove members, delete the group, or open group schedule and task screens. On start it fetches
 * the group from the chat server on a background thread. Then, on the UI thread, it works out the
 * user's role from the owner and admin list and requests the member list over HTTP to fill a
 * recycler view adapter. Member changes run on background threads against the chat server, report
 * back on the UI thread and close the screen on success. Title buttons, edit-mode buttons and
 * popup buttons all route through one onClick switch, and the popup cases need showPopupWindow to
 * have set popupWindow first.
 */
package com.gartavio.naoban.activity.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.adapter.MemberNewListAdapter;
import com.gartavio.naoban.activity.workspace.schedule.AddGroupScheduleActivity;
import com.gartavio.naoban.activity.workspace.task.AddGroupTaskActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.bean.MemberBean;
import com.gartavio.naoban.event.DeleteGroupEvent;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.nohttp.HttpListener;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The activity is itself the click listener for views and list items; state flows from group (chat
 * server) into level, qunzhuId and adminList, and from there into the adapter.
 */
public class MemberNewActivity extends BaseActivity {

    /**
     * Request code that ties the contact chooser's result back to onActivityResult; results with
     * any other code are ignored there.
     */
    private static final int ADD_MEMBER_REQUEST = 2;
    /**
     * Role of the signed-in user: 0 for an ordinary member (the default), 1 for the owner, 2 for
     * an admin; set in showGroupDetail and read when building the popup.
     */
    private int level = 0;
    /**
     * Reused for every load: cleared and refilled on each successful response, then handed to the
     * adapter.
     */
    private List<MemberBean> allList = new ArrayList<>();
    private String groupId;
    private MemberNewListAdapter memberNewListAdapter;
    private PtrRecyclerView rv_in_memberActivity_of_members;
    /**
     * Null until the background thread in getServerMember assigns it; showGroupDetail dereferences
     * it, so it runs only after that assignment.
     */
    private EMGroup group = null;
    private Button btn_in_memberActivity_of_rightBtn;
    /**
     * Admin usernames taken from group; also passed to the adapter when it is created.
     */
    private List<String> adminList;
    /**
     * Usernames toggled in the list; created only on the server-fetch path in onCreate and cleared
     * by exitEditMode.
     */
    private List<String> selectedUsers;
    private BaseJsonRequest request;
    /**
     * Holds only the username of the last member tapped into selection, or an empty string after a
     * deselect; this single value is what deleteUser removes.
     */
    private String memberIds;
    /**
     * Owner's username, copied from group in showGroupDetail.
     */
    private String qunzhuId;
    /**
     * Replaced on every showPopupWindow call; the popup cases in onClick and enterEditMode dismiss
     * it.
     */
    private PopupWindow popupWindow;
    private Button btn_in_memberActivity_of_delete;
    private Button btn_in_memberActivity_of_cancel;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        rv_in_memberActivity_of_members = (PtrRecyclerView) findViewById(R.id.rv_in_memberActivity_of_members);
        ((TextView) findViewById(R.id.tv_in_normalTitle_of_title)).setText("成员列表");

        findViewById(R.id.btn_in_normalTitle_of_leftBtn).setOnClickListener(this);
        btn_in_memberActivity_of_delete = (Button) findViewById(R.id.btn_in_memberActivity_of_delete);
        btn_in_memberActivity_of_cancel = (Button) findViewById(R.id.btn_in_memberActivity_of_cancel);
        btn_in_memberActivity_of_delete.setOnClickListener(this);
        btn_in_memberActivity_of_cancel.setOnClickListener(this);

        groupId = getIntent().getStringExtra("groupId");
        // On a fresh instance group is still null here, so this takes the server-fetch branch,
        // which is also where selectedUsers gets created.
        if (group != null) {
            showGroupDetail();
        } else {
            getServerMember();
            selectedUsers = new ArrayList<>();
        }
    }

    private void getServerMember() {


        // The chat SDK call blocks, so it runs off the UI thread; both outcomes return through
        // runOnUiThread before touching views or showing a toast.
        new Thread(new Runnable() {
            public void run() {
                try {
                    //从服务器获取详情
                    group = EMClient.getInstance().groupManager().getGroupFromServer(groupId, true);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showGroupDetail();
                        }
                    });
                } catch (final HyphenateException e) {
                    e.printStackTrace();
                    // The failure text is read on the worker thread and shown with the exception
                    // message appended directly after it.
                    final String st1 = getResources().getString(R.string.Failed_to_get_group_chat_information);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.show(st1 + e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Must run on the UI thread after group is set. If the stored username equals the owner, level
     * becomes 1 and the admin loop is skipped. If the username only appears in adminList, level
     * becomes 2. Otherwise level stays 0 and the manage button is never shown or wired.
     */
    private void showGroupDetail() {
        qunzhuId = group.getOwner();
        adminList = group.getAdminList();
        //判断群主
        if (qunzhuId.equals(SharedPreferencesManager.getInstance().getUserName())) {
            //群主
            level = 1;
        } else {
            for (String admin : adminList) {
                if (admin.equals(SharedPreferencesManager.getInstance().getUserName())) {
                    //如果是管理员
                    level = 2;
                    break;
                }
            }
        }
        //群主或者管理员
        if (level == 1 || level == 2) {
            // Only owners and admins get the title's right button, so the popup can only open with
            // level 1 or 2.
            btn_in_memberActivity_of_rightBtn = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
            btn_in_memberActivity_of_rightBtn.setOnClickListener(this);
            btn_in_memberActivity_of_rightBtn.setText("管理");
            btn_in_memberActivity_of_rightBtn.setVisibility(View.VISIBLE);
        }
        // The member list is requested only after qunzhuId and adminList are set, because the
        // adapter is built from them.
        getGroupMembers(groupId);
    }

    private void getGroupMembers(String group_ids) {
        // Authenticates with the stored id and secret and asks for the members of the given group
        // ids.
        request = new BaseJsonRequest(URL.URL_GET_GROUP_MEMBER);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        request.add("group_ids", group_ids);
        CallServer.getRequestInstance().add(this, 11, request, new HttpListener<BaseResultBean>() {
            @Override
            public void onSucceed(int what, Response<BaseResultBean> response) {
                allList.clear();
                // The response's data field is a JSON array of members, parsed straight into
                // MemberBean objects.
                MemberBean[] serverJSONs = JSON.parseObject(response.get().getData(), MemberBean[].class);
                Collections.addAll(allList, serverJSONs);
                // The adapter and layout manager are built once, on the first response; later
                // responses only replace the data.
                if (memberNewListAdapter == null) {
                    memberNewListAdapter = new MemberNewListAdapter(MemberNewActivity.this, qunzhuId, adminList);
                    memberNewListAdapter.setOnItemClickListener(MemberNewActivity.this);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(MemberNewActivity.this);
                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    rv_in_memberActivity_of_members.setLayoutManager(layoutManager);
                    rv_in_memberActivity_of_members.setAdapter(memberNewListAdapter);
                    // Pull-to-refresh is turned off; the list is filled only through this request.
                    rv_in_memberActivity_of_members.setMode(PullToRefreshBase.Mode.DISABLED);
                }
                memberNewListAdapter.replaceDatas(allList);
            }

            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

            }
        }, false, true);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the contact chooser started with ADD_MEMBER_REQUEST is
        // handled, and data is then expected to carry the selectedUsers extra.
        if (resultCode == RESULT_OK && requestCode == ADD_MEMBER_REQUEST) {
            List<ContactBean> newmembers = data.getParcelableArrayListExtra("selectedUsers");
            // Each chosen contact is reduced to its username, which is what addUsersToGroup
            // receives.
            List<String> addUsers = new ArrayList<>();
            for (ContactBean bean : newmembers
                    ) {
                addUsers.add(bean.getUsername());
            }
            addUser(addUsers);
        }
    }

    /**
     * Keeps selectedUsers and the adapter's selection in step, then redraws only the tapped row.
     * Example: tapping A then B leaves both in selectedUsers with memberIds = B; tapping B again
     * empties memberIds while A stays selected.
     */
    @Override
    public void onItemClick(int position, Object t) {
        // A member's username toggles selection. Tapping a selected user deselects it.
        if (t instanceof MemberBean) {
            String selectedUser = ((MemberBean) t).getUsername();
            if (selectedUsers.contains(selectedUser)) {
                selectedUsers.remove(selectedUser);
                memberNewListAdapter.removeSelect(position);
                memberIds = "";
            } else {
                memberNewListAdapter.addSelect(position);
                selectedUsers.add(selectedUser);
                memberIds = selectedUser;
            }
            memberNewListAdapter.notifyItemChanged(position);
        }
    }

    /**
     * 向群里添加用户
     */
    private void addUser(final List<String> datas) {

        new Thread(new Runnable() {
            public void run() {
                try {
                    // The username list is copied into an array sized to match for the SDK call;
                    // on success the screen closes.
                    EMClient.getInstance().groupManager().addUsersToGroup(groupId, datas.toArray(new String[datas.size()]));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.show("添加成功");
                            finish();
                        }
                    });
                } catch (final HyphenateException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.show(e.getMessage());
                        }
                    });
                    e.printStackTrace();
                }

            }
        }).start();
    }

    private void deleteUser() {
        new Thread(new Runnable() {
            public void run() {
                try {

                    // Removes only the one username in memberIds; onClick checks it is non-empty
                    // before starting this.
                    EMClient.getInstance().groupManager().removeUserFromGroup(groupId, memberIds);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.show("删除成功");
                            finish();
                        }
                    });
                } catch (final HyphenateException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.show(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Destroys the group on the chat server, then on the UI thread posts DeleteGroupEvent for
     * subscribers, returns RESULT_OK with the launching intent and closes.
     */
    private void deleteGroup() {

        new Thread(new Runnable() {
            public void run() {
                try {
                    EMClient.getInstance().groupManager().destroyGroup(groupId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new DeleteGroupEvent());
                            setResult(RESULT_OK, getIntent());
                            finish();
                        }
                    });
                } catch (final HyphenateException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.show(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Joins the uid of each contact in the selectedUsers extra with commas and no trailing comma:
     * uids 5, 7, 9 give "5,7,9". Without that extra, or with an empty list, it returns an empty
     * string.
     */
    String updateForResult(Intent data) {
        StringBuilder uids = new StringBuilder();
        if (data.hasExtra("selectedUsers")) {
            final List<ContactBean> selectedUsers = data.getParcelableArrayListExtra("selectedUsers");
            StringBuilder chooseName = new StringBuilder();
            for (int i = 0; i < selectedUsers.size(); i++) {
                String name = "";
                // The display name falls back to the username when the real name is empty.
                if (TextUtils.isEmpty(selectedUsers.get(i).getRealname())) {
                    name = selectedUsers.get(i).getUsername();
                } else {
                    name = selectedUsers.get(i).getRealname();
                }
                if (i != selectedUsers.size() - 1) {
                    uids.append(selectedUsers.get(i).getUid() + ",");
                    chooseName.append(name + ",");
                } else {
                    uids.append(selectedUsers.get(i).getUid());
                    chooseName.append(name);
                }
            }
        }
        return uids.toString();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // One switch serves the title buttons, the edit-mode buttons and the popup buttons, since
        // the activity is registered as the listener for all of them.
        switch (v.getId()) {
            case R.id.btn_in_memberActivity_of_cancel:
                exitEditMode();
                break;
            case R.id.btn_in_memberActivity_of_delete:

                // Deletion needs a selected member; memberIds is empty until a member is tapped,
                // and again after a deselect or exitEditMode.
                if (TextUtils.isEmpty(memberIds)) {
                    Toast.show("请选择一个成员！");
                } else {
                    deleteUser();
                }

                break;
            // The popup cases dismiss popupWindow, so they rely on showPopupWindow having run.
            case R.id.btn_in_popuwindow_of_delete:
                popupWindow.dismiss();
                showAlertDialog();
                break;
            case R.id.btn_in_popuwindow_of_delete_member:
                // -1 is handed to the adapter as its mode; exitEditMode sets it back to 0.
                enterEditMode(-1);
                break;
            case R.id.btn_in_popuwindow_of_add_member:
                Intent intent = new Intent(MemberNewActivity.this, ChooseContactActivity.class);
                intent.putExtra("chooseContactActivityTitle", "选择要添加的成员");
                // The chooser's result comes back through onActivityResult under
                // ADD_MEMBER_REQUEST.
                intent.putExtra("queryMode", ChooseContactActivity.QueryMode.RESPONSIBILITY);
                startActivityForResult(intent, ADD_MEMBER_REQUEST);
                popupWindow.dismiss();
                break;
            case R.id.btn_in_popuwindow_of_group_schedule:
                toAddGroupSchedule();
                popupWindow.dismiss();
                break;
            case R.id.btn_in_popuwindow_of_group_task:
                toAddGroupTask();
                popupWindow.dismiss();
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                showPopupWindow(v);
                break;
        }
    }

    /**
     * Both group launchers pass type 2 and the group id under "id", and start the screen without
     * waiting for a result.
     */
    private void toAddGroupTask() {
        Intent intent = new Intent(this, AddGroupTaskActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("id", groupId);
        startActivity(intent);
    }

    private void toAddGroupSchedule() {
        Intent intent = new Intent(this, AddGroupScheduleActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("id", groupId);
        startActivity(intent);
    }

    /**
     * Deletion goes ahead only through the positive button; the negative button just lets the
     * dialog close.
     */
    void showAlertDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.string_of_delete_notice1) + "该群" + getResources().getString(R.string.string_of_delete_notice2))
                .setPositiveButton(R.string.depart_superior_title_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteGroup();
                    }

                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }


    public void showPopupWindow(View v) {
        // A fresh view and PopupWindow are built on every call, so the listeners are attached
        // again each time.
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_of_popupwindow_in_group, null);

        contentView.findViewById(R.id.btn_in_popuwindow_of_delete).setOnClickListener(this);
        contentView.findViewById(R.id.btn_in_popuwindow_of_delete_member).setOnClickListener(this);
        contentView.findViewById(R.id.btn_in_popuwindow_of_add_member).setOnClickListener(this);

        // Owners see all three management buttons and admins lose only group deletion; with level
        // 0 the layout's own visibility would stand.
        if (level == 1) {
            contentView.findViewById(R.id.btn_in_popuwindow_of_delete).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_delete_member).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_add_member).setVisibility(View.VISIBLE);
        } else if (level == 2) {
            contentView.findViewById(R.id.btn_in_popuwindow_of_delete).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_delete_member).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_add_member).setVisibility(View.VISIBLE);
        }
        contentView.findViewById(R.id.btn_in_popuwindow_of_group_schedule).setOnClickListener(this);
        contentView.findViewById(R.id.btn_in_popuwindow_of_group_task).setOnClickListener(this);

        // The final true makes the popup focusable; the interceptor returns false, so touches go
        // on to normal handling.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_of_bottom_window));
        // Anchored below the tapped view, which is the title's right button.
        popupWindow.showAsDropDown(v);
    }

    /**
     * Shows the cancel and delete buttons and puts the adapter into the given mode; the popup is
     * dismissed on both paths.
     */
    private void enterEditMode(int mode) {
        if (memberNewListAdapter == null) {
            // the members have not come: there is no one to pick yet
            popupWindow.dismiss();
            return;
        }
        btn_in_memberActivity_of_cancel.setVisibility(View.VISIBLE);
        btn_in_memberActivity_of_delete.setVisibility(View.VISIBLE);
        memberNewListAdapter.setMode(mode);
        memberNewListAdapter.notifyDataSetChanged();
        popupWindow.dismiss();
    }

    /**
     * Undoes enterEditMode and clears every trace of selection: the adapter's mode, its selections
     * and id list, selectedUsers and memberIds, so a later delete cannot reuse an old pick.
     */
    private void exitEditMode() {
        btn_in_memberActivity_of_cancel.setVisibility(View.GONE);
        btn_in_memberActivity_of_delete.setVisibility(View.GONE);
        memberNewListAdapter.setMode(0);
        memberNewListAdapter.clearSelect();
        memberNewListAdapter.notifyDataSetChanged();
        memberNewListAdapter.getSelectIds().clear();
        selectedUsers.clear();
        memberIds="";
    }
}
