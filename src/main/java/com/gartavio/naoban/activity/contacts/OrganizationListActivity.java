/*
 * Shows one organization loaded from the server: its sub-organizations first, then its owner,
 * managers and members, under a path such as "Head->Sales" built from the parent's path. onCreate
 * reads the organization id and parent path from the intent and calls queryOrganizationList.
 * onSucceed parses the answer into the adapter, and addMembers works out whether the current user
 * is owner or manager; that role decides which entries the popup menu behind the title's right
 * button offers. A popup choice sets the operate string and puts the adapter into a selection
 * mode, and a tapped member's id is kept in uid. The confirm button then sends operate and uid in
 * a modify request, and the list is queried again on success. Deleting the organization goes
 * through a confirm dialog and closes the screen on success.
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
import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.adapter.OrganizationListAdapter;
import com.gartavio.naoban.activity.workspace.schedule.AddGroupScheduleActivity;
import com.gartavio.naoban.activity.workspace.statistics.WorkTicketActivity;
import com.gartavio.naoban.activity.workspace.task.AddGroupTaskActivity;
import com.gartavio.naoban.activity.workspace.task.MemberTaskListActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.bean.EmployeeBean;
import com.gartavio.naoban.bean.MemberBean;
import com.gartavio.naoban.bean.OrganizationInfoBean;
import com.gartavio.naoban.bean.RootOrganizationBean;
import com.gartavio.naoban.im.ChatNewActivity;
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
import java.util.List;

public class OrganizationListActivity extends BaseActivity {
    private Button btn_in_organizationListActivity_of_back, btn_in_organizationListActivity_of_right, btn_in_organizationListActivity_of_delete, btn_in_organizationListActivity_of_cancel;
    private TextView tv_in_organizationListActivity_of_title, tv_of_organization_path;
    private PtrRecyclerView rv_in_organizationListActivity_of_group;
    private OrganizationListAdapter<Object> organizationListAdapter;
    /**
     * QUERY_WHAT, MODIFY_WHAT and DELETE_WHAT tag network requests so onSucceed can tell the
     * answers apart. ADD_MEMBER is the request code for the contact picker and is matched in
     * onActivityResult.
     */
    private final static int QUERY_WHAT = 0, ADD_MEMBER = 5, MODIFY_WHAT = 6, DELETE_WHAT = 1;
    /**
     * Stays 0 when the intent carries no "organizationId" extra, and 0 is then sent as the id in
     * every request.
     */
    private int organizationId;
    private PopupWindow popupWindow;
    private Request<BaseResultBean> request, deleteRequest, modifyRequest;
    /**
     * operate holds the action chosen from the popup and is sent as-is in the modify request. uid
     * holds one picked member id, or a comma-joined list of ids from the contact picker.
     * orfanizationPath is the displayed path and is handed to child screens as their parentName.
     */
    private String operate, uid, memberStr, orfanizationPath, parentName;
    /**
     * 0 means plain member, 1 means owner and 2 means manager. It is recomputed by addMembers on
     * each successful load, and showPopupWindow reads it.
     */
    private int level;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_list);
        // Views and the adapter must exist before the role check below changes the right button
        // and before the query's answer fills the list.
        initView();
        if (getIntent().hasExtra("organizationId"))
            organizationId = getIntent().getIntExtra("organizationId", 0);
        if (getIntent().hasExtra("memberStr"))
            memberStr = getIntent().getStringExtra("memberStr");
        if (getIntent().hasExtra("parentName"))
            parentName = getIntent().getStringExtra("parentName");
        // This first setup of the right button comes from the stored account role only. addMembers
        // replaces it once the organization is loaded, relabelling it and attaching the click
        // listener for owners and managers, or hiding it otherwise.
        if (SharedPreferencesManager.getInstance().getLevel().equals("admin") || SharedPreferencesManager.getInstance().getLevel().equals("manager")) {
            btn_in_organizationListActivity_of_right.setText("删除");
            btn_in_organizationListActivity_of_right.setVisibility(View.VISIBLE);
        } else {
            btn_in_organizationListActivity_of_right.setVisibility(View.GONE);
        }
        // Loads the organization at once; the answer arrives in onSucceed or onFailed.
        queryOrganizationList();
    }

    @Override
    public void onItemClick(int position, Object data) {
        // In NORMAL mode a tap navigates. In any selection mode a tap only picks a member, and
        // sub-organization rows do nothing.
        if (organizationListAdapter.getMode() == OrganizationListAdapter.Mode.NORMAL) {
            if (data instanceof RootOrganizationBean) {
                // Opens another instance of this screen for the sub-organization and passes the
                // current path as its parentName, so the path grows one level per step, for
                // example "Head->Sales->East".
                Intent intent = new Intent(this, OrganizationListActivity.class);
                intent.putExtra("organizationId", ((RootOrganizationBean) data).getId());
                intent.putExtra("parentName", orfanizationPath);
                startActivity(intent);
            } else if (data instanceof MemberBean) {
                // The chat is keyed by username, so tapping one's own row is refused with a toast
                // instead of opening a chat with oneself.
                if (SharedPreferencesManager.getInstance().getUserName().equals(((MemberBean) data).getUsername())) {
                    Toast.show("不能跟自己聊天哦");
                    return;
                }
                startActivity(new Intent(this, ChatNewActivity.class).putExtra("userId", ((MemberBean) data).getUsername()));
            }
        } else if (data instanceof MemberBean) {
            // Keeps the id as a string for the confirm button's empty check and for the "userid"
            // request parameter. setSelectId lets the adapter mark the picked row, and a later tap
            // replaces the earlier pick.
            uid = "" + ((MemberBean) data).getId();
            organizationListAdapter.setSelectId(((MemberBean) data).getId());
            organizationListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the member rows in display order: the owner first (level 1), then the managers (level
     * 2), then the plain members. Every id goes through Integer.parseInt, so a non-numeric id
     * throws NumberFormatException. The level field is set again here on every load.
     */
    private void addMembers(OrganizationInfoBean data, List list) {
        // Reset first so a role from an earlier load does not survive a reload in which the user
        // is no longer owner or manager.
        level = 0;
        MemberBean owner = new MemberBean();
        owner.setId(Integer.parseInt(data.getOwner()));
        owner.setUsername(data.getOwner_name());
        owner.setPortrait(data.getOwner_portrait());
        owner.setLevel(1);
        list.add(owner);
        List<EmployeeBean> admins = data.getManager();
        for (int i = 0; i < admins.size(); i++) {
            MemberBean admin = new MemberBean();
            admin.setLevel(2);
            admin.setId(Integer.parseInt(admins.get(i).getId()));
            admin.setAppointment(admins.get(i).getAppointment());
            admin.setPortrait(admins.get(i).getPortrait());
            admin.setRealname(admins.get(i).getRealname());
            admin.setUsername(admins.get(i).getUsername());
            list.add(admin);
            // Compares the stored user id with each manager id as strings. Example: stored id "7"
            // and manager id 7 give "7".equals("7"), so level becomes 2.
            if (SharedPreferencesManager.getInstance().getId().equals(String.valueOf(admin.getId())))
                level = 2;
        }
        List<EmployeeBean> members = data.getMembers();
        for (EmployeeBean employeeBean : members) {
            MemberBean memberBean = new MemberBean();
            memberBean.setId(Integer.parseInt(employeeBean.getId()));
            memberBean.setPortrait(employeeBean.getPortrait());
            memberBean.setRealname(employeeBean.getRealname());
            memberBean.setUsername(employeeBean.getUsername());
            memberBean.setAppointment(employeeBean.getAppointment());
            list.add(memberBean);
        }
        // Checked after the manager loop so that owner wins. A user whose id is the owner and also
        // appears among managers ends with level 1.
        if (SharedPreferencesManager.getInstance().getId().equals(String.valueOf(owner.getId())))
            level = 1;
        if (level == 1 || level == 2) {
            // Looks up the same title button as initView and now attaches this activity as its
            // click listener, so tapping "管理" opens the popup through onClick.
            btn_in_organizationListActivity_of_right = findViewById(R.id.btn_in_normalTitle_of_rightBtn);
            btn_in_organizationListActivity_of_right.setOnClickListener(this);
            btn_in_organizationListActivity_of_right.setText("管理");
            btn_in_organizationListActivity_of_right.setVisibility(View.VISIBLE);
        } else
            btn_in_organizationListActivity_of_right.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_in_organizationListActivity_of_cancel:
                exitEditMode();
                break;
            case R.id.btn_in_organizationListActivity_of_delete:
                // uid is empty until a member is tapped in a selection mode or the contact picker
                // returns. It is also empty again after every exitEditMode, so the confirm button
                // cannot fire without a fresh pick.
                if (TextUtils.isEmpty(uid)) {
                    Toast.show("请选择一个成员！");
                    break;
                }
                // The "memberTask" choice only opens the picked member's task list. Every other
                // operate value becomes a modify request that carries operate and uid.
                if (operate.equals("memberTask")) {
                    Intent intent = new Intent(this, MemberTaskListActivity.class);
                    intent.putExtra("id", organizationId);
                    intent.putExtra("memberId", uid);
                    startActivity(intent);
                } else
                    modifyOrganization();
                // Runs after the request has been built, because exitEditMode clears uid, which
                // modifyOrganization reads as "userid".
                exitEditMode();
                break;
            case R.id.btn_in_popuwindow_of_delete:
                showAlertDialog();
                popupWindow.dismiss();
                break;
            case R.id.btn_in_popuwindow_of_delete_member:
                // Removing a member, setting a manager and removing a manager all share one flow:
                // operate names the server action, the adapter mode sets which kind of row is
                // offered, and the confirm button sends it.
                operate = "cancelmember";
                enterEditMode(OrganizationListAdapter.Mode.MEMBER);
                break;
            case R.id.btn_in_popuwindow_of_add_member:
                // Adding members skips the list selection. The picker's ids arrive in
                // onActivityResult, and the confirm and cancel buttons are shown here so the user
                // can then send "addmember" with them.
                operate = "addmember";
                Intent intent = new Intent(this, ChooseContactActivity.class);
                intent.putExtra("chooseContactActivityTitle", "选择要添加的成员");
                intent.putExtra("queryMode", ChooseContactActivity.QueryMode.RESPONSIBILITY);
                startActivityForResult(intent, ADD_MEMBER);
                // The adapter stays in NORMAL mode here, so taps on the list still navigate while
                // the picker's result waits for confirmation.
                btn_in_organizationListActivity_of_cancel.setVisibility(View.VISIBLE);
                btn_in_organizationListActivity_of_delete.setVisibility(View.VISIBLE);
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
            case R.id.btn_in_popuwindow_of_delete_manger:
                operate = "canceladmin";
                enterEditMode(OrganizationListAdapter.Mode.ADMIN);
                break;
            case R.id.btn_in_popuwindow_of_add_manger:
                operate = "setadmin";
                enterEditMode(OrganizationListAdapter.Mode.MEMBER);
                break;
            case R.id.btn_in_popuwindow_of_wrokticket:
                // Passes the organization id under "organizationId", the same key this screen
                // reads for itself.
                Intent intent1 = new Intent(this, WorkTicketActivity.class);
                intent1.putExtra("organizationId", organizationId);
                startActivity(intent1);
                break;
            case R.id.btn_in_popuwindow_of_memberTask:
                operate = "memberTask";
                // ALL mode lets any member row be picked, since a task list can be opened for
                // every member.
                enterEditMode(OrganizationListAdapter.Mode.ALL);
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                showPopupWindow(view);
                break;
        }
    }

    /**
     * Undoes enterEditMode: hides confirm and cancel, returns the adapter to NORMAL, clears the
     * adapter's selected id to 0 and empties uid.
     */
    private void exitEditMode() {
        btn_in_organizationListActivity_of_cancel.setVisibility(View.GONE);
        btn_in_organizationListActivity_of_delete.setVisibility(View.GONE);
        organizationListAdapter.setMode(OrganizationListAdapter.Mode.NORMAL);
        organizationListAdapter.notifyDataSetChanged();
        organizationListAdapter.setSelectId(0);
        uid = "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves uid untouched, so the earlier value, usually empty, stays in
        // place.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case ADD_MEMBER:
                    uid = updateForResult(data);
                    break;
            }
    }

    /**
     * Joins the picked users' uids with commas and no trailing comma. Example: uids 3, 8 and 12
     * give "3,8,12", and a single uid 5 gives "5". Without the "selectedUsers" extra, or with an
     * empty list, the result is "" and the confirm button then asks for a pick. A display name is
     * built alongside, with the username used when the real name is empty, but only the uid string
     * is returned.
     */
    String updateForResult(Intent intent) {
        StringBuilder uid = new StringBuilder();
        if (intent.hasExtra("selectedUsers")) {
            List<ContactBean> list = intent.getParcelableArrayListExtra("selectedUsers");
            StringBuilder name = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                String realName;
                if (TextUtils.isEmpty(list.get(i).getRealname()))
                    realName = list.get(i).getUsername();
                else
                    realName = list.get(i).getRealname();
                if (i != list.size() - 1) {
                    uid.append(list.get(i).getUid() + ",");
                    name.append(realName + ",");
                } else {
                    uid.append(list.get(i).getUid());
                    name.append(realName);
                }
            }
        }
        return uid.toString();
    }

    /**
     * Shows the confirm and cancel buttons and switches the adapter to the given mode so rows can
     * be picked. popupWindow is always set here, because every caller is a button inside the popup
     * that showPopupWindow created.
     */
    private void enterEditMode(int mode) {
        btn_in_organizationListActivity_of_cancel.setVisibility(View.VISIBLE);
        btn_in_organizationListActivity_of_delete.setVisibility(View.VISIBLE);
        organizationListAdapter.setMode(mode);
        organizationListAdapter.notifyDataSetChanged();
        popupWindow.dismiss();
    }

    void showAlertDialog() {
        // Only the positive button sends the delete request. The negative button just closes the
        // dialog, and nothing else is changed.
        new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.string_of_delete_notice1) + "该组织" + getResources().getString(R.string.string_of_delete_notice2)).setPositiveButton(R.string.depart_superior_title_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteOrganization();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).create().show();
    }

    private void initView() {
        btn_in_organizationListActivity_of_back = findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_organizationListActivity_of_right = findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_organizationListActivity_of_title = findViewById(R.id.tv_in_normalTitle_of_title);
        tv_of_organization_path = findViewById(R.id.tv_of_organization_path);
        rv_in_organizationListActivity_of_group = findViewById(R.id.rv_in_organizationListActivity_of_group);
        btn_in_organizationListActivity_of_delete = findViewById(R.id.btn_in_organizationListActivity_of_delete);
        btn_in_organizationListActivity_of_cancel = findViewById(R.id.btn_in_organizationListActivity_of_cancel);
        // The adapter reports row taps back to onItemClick of this activity.
        organizationListAdapter = new OrganizationListAdapter<>(BaseApplication.getInstance());
        organizationListAdapter.setOnItemClickListener(this);
        LinearLayoutManager manger = new LinearLayoutManager(BaseApplication.getInstance());
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_organizationListActivity_of_group.setLayoutManager(manger);
        rv_in_organizationListActivity_of_group.setAdapter(organizationListAdapter);
        // Only pull-from-start is enabled, and each pull reloads the organization through
        // onPullDownToRefresh.
        rv_in_organizationListActivity_of_group.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        rv_in_organizationListActivity_of_group.setOnRefreshListener(this);
        tv_in_organizationListActivity_of_title.setText("组织列表");
        btn_in_organizationListActivity_of_back.setOnClickListener(this);
        btn_in_organizationListActivity_of_delete.setOnClickListener(this);
        btn_in_organizationListActivity_of_cancel.setOnClickListener(this);
    }

    private void toAddGroupTask() {
        Intent intent = new Intent(this, AddGroupTaskActivity.class);
        // Uses the same "type" value 1 as the delete request, together with the organization id.
        intent.putExtra("type", 1);
        intent.putExtra("id", organizationId);
        startActivity(intent);
    }

    private void toAddGroupSchedule() {
        Intent intent = new Intent(this, AddGroupScheduleActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("id", organizationId);
        startActivity(intent);
    }

    /**
     * Inflates a fresh menu on every tap and replaces popupWindow with it. Level 1 shows all seven
     * management entries. Level 2 shows the same entries except deleting the organization. Any
     * other level leaves the entries with the visibility set in the layout.
     */
    public void showPopupWindow(View view) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View contentView = layoutInflater.inflate(R.layout.layout_of_popupwindow_in_organization, null);
        contentView.findViewById(R.id.btn_in_popuwindow_of_delete).setOnClickListener(this);
        contentView.findViewById(R.id.btn_in_popuwindow_of_delete_manger).setOnClickListener(this);
        contentView.findViewById(R.id.btn_in_popuwindow_of_add_manger).setOnClickListener(this);
        contentView.findViewById(R.id.btn_in_popuwindow_of_delete_member).setOnClickListener(this);
        contentView.findViewById(R.id.btn_in_popuwindow_of_add_member).setOnClickListener(this);
        contentView.findViewById(R.id.btn_in_popuwindow_of_wrokticket).setOnClickListener(this);
        contentView.findViewById(R.id.btn_in_popuwindow_of_memberTask).setOnClickListener(this);
        if (level == 1) {
            contentView.findViewById(R.id.btn_in_popuwindow_of_delete).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_delete_manger).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_add_manger).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_delete_member).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_add_member).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_wrokticket).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_memberTask).setVisibility(View.VISIBLE);
        } else if (level == 2) {
            contentView.findViewById(R.id.btn_in_popuwindow_of_delete).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_delete_manger).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_add_manger).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_delete_member).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_add_member).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_wrokticket).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.btn_in_popuwindow_of_memberTask).setVisibility(View.VISIBLE);
        }
        // The schedule and task entries get listeners whatever the level, and their visibility
        // comes only from the layout.
        contentView.findViewById(R.id.btn_in_popuwindow_of_group_schedule).setOnClickListener(this);
        contentView.findViewById(R.id.btn_in_popuwindow_of_group_task).setOnClickListener(this);
        // The last argument makes the window focusable, so it takes input while it is shown.
        popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        // Returning false passes every touch on to the window's normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_of_bottom_window));
        // Anchors the menu just below the title's right button that was tapped.
        popupWindow.showAsDropDown(view);
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        switch (what) {
            case QUERY_WHAT:
                // Only code 0 is handled; every answer ends the pull. Only the first organization
                // in the returned array is used. Its subsection is itself a JSON string of
                // sub-organizations, which are listed before the members.
                if (response.get().getCode() == 0) {
                    List<Object> list = new ArrayList<>();
                    OrganizationInfoBean[] organizationInfoBeans = JSON.parseObject(response.get().getData(), OrganizationInfoBean[].class);
                    // An empty array means the user belongs to no organization. The pull is ended
                    // here because the return skips the call below the if.
                    if (organizationInfoBeans.length == 0) {
                        rv_in_organizationListActivity_of_group.onRefreshComplete();
                        Toast.show("你还没有加入任何组织！");
                        return;
                    }
                    List<RootOrganizationBean> organizationBeans = Arrays.asList(JSON.parseObject(organizationInfoBeans[0].getSubsection(), RootOrganizationBean[].class));
                    list.addAll(organizationBeans);
                    addMembers(organizationInfoBeans[0], list);
                    organizationListAdapter.replaceDatas(list);
                    organizationListAdapter.notifyDataSetChanged();
                    // Example: parentName "Head" and organization name "Sales" give "Head->Sales".
                    // On a top-level screen with no parentName it is just "Sales".
                    orfanizationPath = TextUtils.isEmpty(parentName) ? organizationInfoBeans[0].getName() : parentName + "->" + organizationInfoBeans[0].getName();
                    tv_of_organization_path.setText(orfanizationPath);
                }
                rv_in_organizationListActivity_of_group.onRefreshComplete();
                break;
            case DELETE_WHAT://删除组织
                // Only code 0 closes the screen. RESULT_OK lets the screen that opened this one
                // know the organization is gone.
                if (response.get().getCode() == 0) {
                    Toast.show(response.get().getInfo());
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case MODIFY_WHAT:
                if (response.get().getCode() == 0) {
                    Toast.show(response.get().getInfo());
                    // Reloads after a change of members or managers, so the roles and the list
                    // show the server's new state.
                    queryOrganizationList();
                }
                break;
        }
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        // Ends the pull indicator for every failed request, whatever its what value.
        rv_in_organizationListActivity_of_group.onRefreshComplete();
    }

    /**
     * Sends the stored user id and password together with the organization id and type 1. The
     * answer is handled under DELETE_WHAT.
     */
    private void deleteOrganization() {
        deleteRequest = new BaseJsonRequest(URL.URL_GET_REMOVE_GROUP_ORGANIZATION);
        deleteRequest.add("user", SharedPreferencesManager.getInstance().getId());
        deleteRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        deleteRequest.add("id", organizationId);
        deleteRequest.add("type", 1);
        CallServer.getRequestInstance().add(this, DELETE_WHAT, deleteRequest, this, false, true);
    }

    /**
     * Rebuilds the request each time, so request always holds the latest query, and onDestroy
     * cancels that one.
     */
    private void queryOrganizationList() {
        request = new BaseJsonRequest(URL.URL_GET_QUERY_ORGANIZATION_INFO);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        request.add("id", organizationId);
        CallServer.getRequestInstance().add(this, QUERY_WHAT, request, this, false, true);
    }

    /**
     * Reads operate and uid at call time. The onClick case calls it before exitEditMode clears
     * uid.
     */
    private void modifyOrganization() {
        modifyRequest = new BaseJsonRequest(URL.URL_GET_MANAGER_ORGANIZATION);
        modifyRequest.add("user", SharedPreferencesManager.getInstance().getId());
        modifyRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        modifyRequest.add("operate", operate);
        modifyRequest.add("id", organizationId);
        modifyRequest.add("userid", uid);
        CallServer.getRequestInstance().add(this, MODIFY_WHAT, modifyRequest, this, false, true);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Each pull simply repeats the full query. onSucceed or onFailed then ends the refresh.
        queryOrganizationList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each field holds only the latest request of its kind, and only those that were created
        // are cancelled.
        if (null != modifyRequest)
            modifyRequest.cancel();
        if (null != request)
            request.cancel();
        if (null != deleteRequest)
            deleteRequest.cancel();
    }
}
