/*
 * Shows a group's member list and, for users whose level is 1 or 2, lets them manage the group:
 * add or remove members, delete the group, or open the screens that create a group schedule or
 * group task. onCreate reads the launch member list only to find the current user's level, then
 * loads the rows shown from the server with queryContactList. Menu choices from the popup,
 * selections in the list and server replies meet in shared fields: memberIds carries the chosen
 * member id(s) into addUser and deleteUser, and onSucceed uses the request's what code to decide
 * how to handle each reply. After a successful add or delete, the list is reloaded.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.adapter.MemberListAdapter;
import com.gartavio.naoban.activity.workspace.schedule.AddGroupScheduleActivity;
import com.gartavio.naoban.activity.workspace.task.AddGroupTaskActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.bean.MemberBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 描述：群成员列表
 */
public class MemberActivity extends BaseActivity {

    /**
     * Request code for the contact picker, checked in onActivityResult. The other constants below
     * are what codes that route server replies in onSucceed.
     */
    private static final int ADD_MEMBER_REQUEST = 2;  //添加用户跳转
    private static final int ADD_MEMBER_WHAT = 3;
    private static final int DELETE_MEMBER_WHAT = 4;
    private static final int DELETE_GROUP_WHAT = 1;
    private static final int QUERY_CONTACT_LIST = 5;
    /**
     * The right title button only gets its listener and becomes visible when level is 1 or 2.
     */
    private Button btn_in_memberActivity_of_delete, btn_in_memberActivity_of_cancel, btn_in_memberActivity_of_rightBtn;
    private PtrRecyclerView rv_in_memberActivity_of_members;

    private MemberListAdapter memberListAdapter;
    /**
     * Members passed in the launch intent; used only to find the current user's level, while the
     * rows shown come from the query reply.
     */
    private List<MemberBean> list;
    private PopupWindow popupWindow;
    /**
     * Member id(s) sent by addUser and deleteUser: a single id from onItemClick, or a comma-joined
     * list from updateForResult.
     */
    private String memberIds;
    private List<MemberBean> selectedUsers;
    private int groupId;
    AlertDialog dialog;

    /**
     * Holds the latest group-delete, member-add or member-delete request, so onDestroy can cancel
     * it.
     */
    private Request<BaseResultBean> deleteRequest;
    private Request<BaseResultBean> queryContactRequest;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the launch extras, works out the user's level, sets up the list and starts the
        // first member query.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        rv_in_memberActivity_of_members = (PtrRecyclerView) findViewById(R.id.rv_in_memberActivity_of_members);

        ((TextView) findViewById(R.id.tv_in_normalTitle_of_title)).setText("成员列表");
        findViewById(R.id.btn_in_normalTitle_of_leftBtn).setOnClickListener(this);
        btn_in_memberActivity_of_delete = (Button) findViewById(R.id.btn_in_memberActivity_of_delete);
        btn_in_memberActivity_of_cancel = (Button) findViewById(R.id.btn_in_memberActivity_of_cancel);
        btn_in_memberActivity_of_delete.setOnClickListener(this);
        btn_in_memberActivity_of_cancel.setOnClickListener(this);

        // The JSON form gives a fixed-size list from Arrays.asList, while the parcelable form
        // gives an ArrayList; both are only read here.
        if (getIntent().hasExtra("memberStr")) {    //群成员
            String memberStr = getIntent().getStringExtra("memberStr");
            list = Arrays.asList(JSON.parseObject(memberStr, MemberBean[].class));
        } else if (getIntent().hasExtra("members")) { //联系人成员
            list = getIntent().getParcelableArrayListExtra("members");
        }
        // With no groupId extra, groupId stays 0 and is still sent in every request.
        if (getIntent().hasExtra("groupId")) {
            groupId = getIntent().getIntExtra("groupId", 0);
        }
        // Matches the stored user id string to each member id, e.g. stored "42" matches a member
        // whose getId() is 42; with no match or no list, level stays 0.
        if (list != null) {
            for (MemberBean memberBean : list) {
                if (SharedPreferencesManager.getInstance().getId().equals(String.valueOf(memberBean.getId()))) {
                    level = memberBean.getLevel();
                    break;
                }
            }
        }
        // Levels other than 1 and 2 leave the manage button unbound, so the popup can't be opened.
        if (level == 1 || level == 2) {
            btn_in_memberActivity_of_rightBtn = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
            btn_in_memberActivity_of_rightBtn.setOnClickListener(this);
            btn_in_memberActivity_of_rightBtn.setText("管理");
            btn_in_memberActivity_of_rightBtn.setVisibility(View.VISIBLE);
        }
        memberListAdapter = new MemberListAdapter(this);
        memberListAdapter.setOnItemClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_memberActivity_of_members.setLayoutManager(layoutManager);
        rv_in_memberActivity_of_members.setAdapter(memberListAdapter);
        rv_in_memberActivity_of_members.setMode(PullToRefreshBase.Mode.DISABLED);
        selectedUsers = new ArrayList<>();
        // Runs after the adapter is set, so the reply in onSucceed has an adapter to fill.
        queryContactList();
    }

    /**
     * Current user's level in this group, set in onCreate; 1 shows all three management buttons in
     * the popup, 2 hides delete group.
     */
    private int level = 0;

    /**
     * Handles the title buttons, the edit-mode buttons and the popup buttons, which
     * showPopupWindow binds to this listener.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                showPopupWindow(v);
                break;
            case R.id.btn_in_memberActivity_of_cancel: //取消
                exitEditMode();
                break;
            case R.id.btn_in_memberActivity_of_delete:   //删除群成员
                // memberIds is empty when nothing is selected or the last tapped row was
                // deselected.
                if (TextUtils.isEmpty(memberIds)) {
                    Toast.show("请选择一个成员！");
                } else {
                    // deleteUser must run first: it reads memberIds while building the request,
                    // and exitEditMode then clears memberIds to "".
                    deleteUser();
                    exitEditMode();
                }
                break;
            case R.id.btn_in_popuwindow_of_delete:      //删除群
                popupWindow.dismiss();
                showAlertDialog();
                break;
            // The popup cases rely on popupWindow being set, which holds because these buttons
            // exist only in the popup.
            case R.id.btn_in_popuwindow_of_delete_member:
                // enterEditMode dismisses the popup itself.
                enterEditMode(-1);
                break;
            case R.id.btn_in_popuwindow_of_add_member:
                Intent intent1 = new Intent(this, ChooseContactActivity.class);
                intent1.putExtra("chooseContactActivityTitle", "选择要添加的成员");
                intent1.putExtra("queryMode", ChooseContactActivity.QueryMode.RESPONSIBILITY);
                startActivityForResult(intent1, ADD_MEMBER_REQUEST);
                popupWindow.dismiss();
                break;
            case R.id.btn_in_popuwindow_of_group_schedule: //新建群日程
                toAddGroupSchedule();
                popupWindow.dismiss();
                break;
            case R.id.btn_in_popuwindow_of_group_task:  //新建群任务
                toAddGroupTask();
                popupWindow.dismiss();
                break;
        }
    }

    /**
     * Toggles a row's selection. memberIds keeps only the latest selected id: selecting 7 then 9
     * gives "9", and then deselecting 9 gives "" even though 7 stays selected.
     */
    @Override
    public void onItemClick(int position, Object obj) {
        if (obj instanceof MemberBean) {
            MemberBean memberBean = (MemberBean) obj;
            if (selectedUsers.contains(memberBean)) {
                selectedUsers.remove(memberBean);
                memberListAdapter.removeSelect(position);
                memberIds = "";
            } else {
                memberListAdapter.addSelect(position);
                selectedUsers.add(memberBean);
                memberIds = String.valueOf(memberBean.getId());
            }
            memberListAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Passes type 2 and the group id, the same pair this screen sends to the server.
     */
    private void toAddGroupTask() {
        Intent intent = new Intent(this, AddGroupTaskActivity.class);
        intent.putExtra("type",2);
        intent.putExtra("id",groupId);
        startActivity(intent);
    }

    private void toAddGroupSchedule() {
        Intent intent = new Intent(this, AddGroupScheduleActivity.class);
        intent.putExtra("type",2);
        intent.putExtra("id",groupId);
        startActivity(intent);
    }

    /**
     * Builds a new popup on every call and shows it as a drop-down below the clicked button.
     */
    public void showPopupWindow(View clickView) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_of_popupwindow_in_group, null);
        view.findViewById(R.id.btn_in_popuwindow_of_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_in_popuwindow_of_delete_member).setOnClickListener(this);
        view.findViewById(R.id.btn_in_popuwindow_of_add_member).setOnClickListener(this);
        // The schedule and task buttons get listeners at any level, but their visibility is not
        // changed here.
        if (level == 1) {
            view.findViewById(R.id.btn_in_popuwindow_of_delete).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_in_popuwindow_of_delete_member).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_in_popuwindow_of_add_member).setVisibility(View.VISIBLE);
        } else if (level == 2) {
            view.findViewById(R.id.btn_in_popuwindow_of_delete).setVisibility(View.GONE);
            view.findViewById(R.id.btn_in_popuwindow_of_delete_member).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_in_popuwindow_of_add_member).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.btn_in_popuwindow_of_group_schedule).setOnClickListener(this);
        view.findViewById(R.id.btn_in_popuwindow_of_group_task).setOnClickListener(this);
        // The last argument makes the popup focusable; setting a background drawable lets it show
        // that background.
        popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_of_bottom_window));
        popupWindow.showAsDropDown(clickView);
    }

    /**
     * Replies with a code other than 0 get no handling beyond the base class call.
     */
    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        switch (what) {
            case DELETE_GROUP_WHAT:
                // Only a deleted group (code 0) closes the screen with RESULT_OK.
                if (response.get().getCode() == 0) {
                    Toast.show(response.get().getInfo());
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case ADD_MEMBER_WHAT:
                if (response.get().getCode() == 0) {
                    Toast.show(response.get().getInfo());
                    // Reloads the list so it shows the server's membership after the change, then
                    // clears the sent ids.
                    queryContactList();
                    memberIds = "";
                }
                break;
            case DELETE_MEMBER_WHAT:
                if (response.get().getCode() == 0) {
                    Toast.show(response.get().getInfo());
                    queryContactList();
                    memberIds = "";
                }
                break;
            case QUERY_CONTACT_LIST:
                if (response.get().getCode() == 0) {
                    // Parses the data JSON array into a new, resizable ArrayList before handing it
                    // to the adapter.
                    ArrayList<MemberBean> memberBeanArrayList = new ArrayList<>(Arrays.asList(JSON.parseObject(response.get().getData(), MemberBean[].class)));
                    memberListAdapter.replaceDatas(memberBeanArrayList);
                    memberListAdapter.notifyDataSetChanged();
                    // Called even though pull-to-refresh is disabled in onCreate.
                    rv_in_memberActivity_of_members.onRefreshComplete();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled pickers are ignored; a confirmed pick is turned into an id list and sent to the
        // server straight away.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ADD_MEMBER_REQUEST:    //添加群用户
                    memberIds = updateForResult(data);
                    addUser();
                    break;
            }
        }
    }

    /**
     * Joins the picked contacts' uids with commas, with no trailing comma: uids 3, 8 and 15 give
     * "3,8,15". With no selectedUsers extra it returns "".
     */
    String updateForResult(Intent data) {
        StringBuilder ids = new StringBuilder();
        if (data.hasExtra("selectedUsers")) {
            List<ContactBean> list = data.getParcelableArrayListExtra("selectedUsers");
            StringBuilder memberNames = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                String memberName;
                if (TextUtils.isEmpty(list.get(i).getRealname())) {
                    memberName = list.get(i).getUsername();
                } else {
                    memberName = list.get(i).getRealname();
                }
                if (i != list.size() - 1) {
                    ids.append(list.get(i).getUid() + ",");
                    memberNames.append(memberName + ",");
                } else {
                    ids.append(list.get(i).getUid());
                    memberNames.append(memberName);
                }
            }
        }
        return ids.toString();
    }

    /**
     * Returns to normal mode and clears every selection record (adapter ids, selectedUsers,
     * memberIds) so the next edit session starts empty.
     */
    private void exitEditMode() {
        btn_in_memberActivity_of_cancel.setVisibility(View.GONE);
        btn_in_memberActivity_of_delete.setVisibility(View.GONE);
        memberListAdapter.setMode(0);
        memberListAdapter.clearSelect();
        memberListAdapter.notifyDataSetChanged();
        // Clears the list returned by getSelectIds in place.
        memberListAdapter.getSelectIds().clear();
        selectedUsers.clear();
        memberIds = "";
    }

    /**
     * Shows the cancel and delete buttons and passes mode to the adapter; the popup calls this
     * with -1.
     */
    private void enterEditMode(int mode) {
        btn_in_memberActivity_of_cancel.setVisibility(View.VISIBLE);
        btn_in_memberActivity_of_delete.setVisibility(View.VISIBLE);
        memberListAdapter.setMode(mode);
        memberListAdapter.notifyDataSetChanged();
        popupWindow.dismiss();
    }

    /**
     * Asks for confirmation; only the positive button calls deleteGroup, and the negative listener
     * does nothing, leaving the dialog to close.
     */
    void showAlertDialog() {
        new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.string_of_delete_notice1) + "该群" + getResources().getString(R.string.string_of_delete_notice2)
        ).setPositiveButton(R.string.depart_superior_title_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteGroup();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).create().show();
    }

    /**
     * 删除群
     */
    private void deleteGroup() {
        // Sends the stored user id and secret with the group id and type 2; the reply arrives in
        // onSucceed under DELETE_GROUP_WHAT.
        deleteRequest = new BaseJsonRequest(URL.URL_GET_REMOVE_GROUP_ORGANIZATION);
        deleteRequest.add("user", SharedPreferencesManager.getInstance().getId());
        deleteRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        deleteRequest.add("id", groupId);
        deleteRequest.add("type", 2);
        CallServer.getRequestInstance().add(this, DELETE_GROUP_WHAT, deleteRequest, this, false, true);
    }

    /**
     * 添加群成员
     */
    private void addUser() {
        // Reuses the deleteRequest field, so onDestroy cancels whichever of these requests was
        // built last.
        deleteRequest = new BaseJsonRequest(URL.URL_GET_ADD_GROUP_USER);
        deleteRequest.add("user", SharedPreferencesManager.getInstance().getId());
        deleteRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        deleteRequest.add("groupid", groupId);
        // memberIds must already hold the comma-joined ids from updateForResult.
        deleteRequest.add("member", memberIds);
        CallServer.getRequestInstance().add(this, ADD_MEMBER_WHAT, deleteRequest, this, false, true);
    }

    /**
     * 删除群成员
     */
    private void deleteUser() {
        deleteRequest = new BaseJsonRequest(URL.URL_GET_DELETE_GROUP_USER);
        deleteRequest.add("user", SharedPreferencesManager.getInstance().getId());
        deleteRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        deleteRequest.add("groupid", groupId);
        // A single id taken from the last row tapped in onItemClick.
        deleteRequest.add("member", memberIds);
        CallServer.getRequestInstance().add(this, DELETE_MEMBER_WHAT, deleteRequest, this, false, true);
    }

    private void modifyGroup() {
        // Builds the same request as deleteGroup and reports under DELETE_GROUP_WHAT, so onSucceed
        // treats its reply as a group deletion.
        deleteRequest = new BaseJsonRequest(URL.URL_GET_REMOVE_GROUP_ORGANIZATION);
        deleteRequest.add("user", SharedPreferencesManager.getInstance().getId());
        deleteRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        deleteRequest.add("id", groupId);
        deleteRequest.add("type", 2);
        CallServer.getRequestInstance().add(this, DELETE_GROUP_WHAT, deleteRequest, this, false, true);
    }

    /**
     * 查询群成员列表
     */
    private void queryContactList() {
        // Uses the same type 2 and group id pair as the group requests; the reply replaces all
        // rows in the adapter.
        queryContactRequest = new BaseJsonRequest(URL.URL_GET_LIST_CHENGYUAN);
        queryContactRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryContactRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        queryContactRequest.add("type", 2);
        queryContactRequest.add("id", groupId);
        // The first boolean is true here, while the other requests in this class pass false.
        CallServer.getRequestInstance().add(this, QUERY_CONTACT_LIST, queryContactRequest, this, true, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the request currently held in each field is cancelled; one replaced by a later
        // request is not.
        if (deleteRequest != null) {
            deleteRequest.cancel();
        }
        if (queryContactRequest != null) {
            queryContactRequest.cancel();
        }
    }
}
