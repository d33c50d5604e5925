/*
 * Shows the Contacts tab: the user's friend list fetched from the server, entry rows for
 * organizations, groups and contacts, and a title-bar "添加" button that opens a popup menu of add
 * and apply actions. onCreateView wires the views and adapter, then starts the contact query. The
 * reply arrives in onSucceed, which fills the adapter on code 0 or logs the user out on code 2.
 * All taps go through one id switch in onClick, and most destinations pass through processWithVip,
 * which blocks them while the stored membership has expired. Tapping a friend opens ChatActivity
 * with that contact's details.
 */
package com.gartavio.naoban.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.LoginActivity;
import com.gartavio.naoban.activity.adapter.BaseRecyclerAdapter;
import com.gartavio.naoban.activity.adapter.FriendsListAdapter;
import com.gartavio.naoban.activity.contacts.AddFriendsActivity;
import com.gartavio.naoban.activity.contacts.ApplyOrganizationActivity;
import com.gartavio.naoban.activity.contacts.ContactListActivity;
import com.gartavio.naoban.activity.contacts.CreateGroupActivity;
import com.gartavio.naoban.activity.contacts.CreateOrganizationActivity;
import com.gartavio.naoban.activity.contacts.GroupListNewActivity;
import com.gartavio.naoban.activity.contacts.RootOrganizationListActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.im.ChatActivity;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.nohttp.HttpListener;
import com.gartavio.naoban.utils.common.CircleImageLoader;
import com.gartavio.naoban.utils.common.DateUtils;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The fragment is its own listener in four roles: clicks on the title button, entry rows and popup
 * buttons; HTTP replies; refresh gestures; and adapter item taps.
 */
public class ContactsFragment extends Fragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2, HttpListener<BaseResultBean>,BaseRecyclerAdapter.OnItemClickListener {

    private Button btn_in_contact_fragment_of_back;
    private Button btn_in_contact_fragment_of_add;
    private TextView tv_in_contact_fragment_of_title;
    private LinearLayout ll_in_contactFragment_of_organization;
    private LinearLayout ll_in_contactFragment_of_group;
    /**
     * Holds the popup most recently built by showPopupWindow. The popup-button cases in onClick
     * dismiss it, and those buttons exist only inside its layout, so it is set whenever they fire.
     */
    private PopupWindow popupWindow;
    private PtrRecyclerView rv_in_contactFragment_of_friends;
    /**
     * Passed as the "what" code to CallServer; onSucceed does not test it because queryContactList
     * is the only request this fragment sends.
     */
    private static final int QUERY_CONTACT_LIST=0;
    private FriendsListAdapter<ContactBean> friendsListAdapter;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_contacts,null,false);
        // The three title-bar ids come from a shared title layout: the left button is hidden below
        // and the right one becomes the "添加" menu button.
        btn_in_contact_fragment_of_back= (Button) view.findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_contact_fragment_of_add= (Button) view.findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_contact_fragment_of_title= (TextView) view.findViewById(R.id.tv_in_normalTitle_of_title);
        rv_in_contactFragment_of_friends= (PtrRecyclerView) view.findViewById(R.id.rv_in_contactFragment_of_friends);
        ll_in_contactFragment_of_organization= (LinearLayout) view.findViewById(R.id.ll_in_contactFragment_of_organization);
        ll_in_contactFragment_of_group= (LinearLayout) view.findViewById(R.id.ll_in_contactFragment_of_group);
        tv_in_contact_fragment_of_title.setText("通讯录");
        btn_in_contact_fragment_of_back.setVisibility(View.GONE);
        btn_in_contact_fragment_of_add.setOnClickListener(this);
        btn_in_contact_fragment_of_add.setVisibility(View.VISIBLE);
        btn_in_contact_fragment_of_add.setText("添加");
        ll_in_contactFragment_of_organization.setOnClickListener(this);
        ll_in_contactFragment_of_group.setOnClickListener(this);
        // The contact row is not kept in a field; its clicks reach the same onClick switch as the
        // other rows.
        view.findViewById(R.id.ll_in_contactFragment_of_contact).setOnClickListener(this);
        friendsListAdapter=new FriendsListAdapter<>(getActivity());
        friendsListAdapter.setOnItemClickListener(this);
        LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_contactFragment_of_friends.setLayoutManager(layoutManager);
        rv_in_contactFragment_of_friends.setAdapter(friendsListAdapter);
        // With pulling disabled, no gesture fires onPullDownToRefresh, so the list is loaded here,
        // each time the tab's view is made.
        rv_in_contactFragment_of_friends.setMode(PullToRefreshBase.Mode.DISABLED);
        queryContactList();
        return view;
    }
    /**
     * A new popup is built on every call and shown directly below the anchor view passed in, the
     * "添加" button. The fourth constructor argument makes the popup focusable, and the interceptor
     * returns false so no touch is consumed before normal handling.
     */
    public void showPopupWindow(View view){
        View popupWindowView= LayoutInflater.from(getActivity()).inflate(R.layout.layout_of_popupwindow,null);
        Button btn_in_popuwindow_of_addFriend= (Button) popupWindowView.findViewById(R.id.btn_in_popuwindow_of_addFriend);
        btn_in_popuwindow_of_addFriend.setOnClickListener(this);
        Button btn_in_popuwindow_of_addDepartment= (Button) popupWindowView.findViewById(R.id.btn_in_popuwindow_of_addDepartment);
        btn_in_popuwindow_of_addDepartment.setOnClickListener(this);
        Button btn_in_popuwindow_of_applyDepartment= (Button) popupWindowView.findViewById(R.id.btn_in_popuwindow_of_applyDepartment);
        btn_in_popuwindow_of_applyDepartment.setOnClickListener(this);
        Button btn_in_popuwindow_of_addGroup= (Button) popupWindowView.findViewById(R.id.btn_in_popuwindow_of_addGroup);
        btn_in_popuwindow_of_addGroup.setOnClickListener(this);
        // The level is compared as an exact string, so the create-department entry appears only
        // for "admin" or "manager"; any other value, including a different letter case, hides it.
        if (SharedPreferencesManager.getInstance().getLevel().equals("admin")||SharedPreferencesManager.getInstance().getLevel().equals("manager")) {//管理员
            btn_in_popuwindow_of_addDepartment.setVisibility(View.VISIBLE);
        }else{
            btn_in_popuwindow_of_addDepartment.setVisibility(View.GONE);
        }
        popupWindow=new PopupWindow(popupWindowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_of_bottom_window));
        popupWindow.showAsDropDown(view);
    }

    @Override
    public void onClick(View v) {
       // Cases are matched by view id, so the title button, the three rows and the four popup
       // buttons all share this one method.
       switch (v.getId()){
           case R.id.btn_in_normalTitle_of_rightBtn:
               showPopupWindow(v);
               break;
           case R.id.ll_in_contactFragment_of_organization:
               // The intent variable declared in this case is reused by the later cases, because
               // all cases of a switch share one scope.
               Intent intent=new Intent(getActivity(), RootOrganizationListActivity.class);
               processWithVip(intent);
               break;
           case R.id.ll_in_contactFragment_of_group:
               intent=new Intent(getActivity(), GroupListNewActivity.class);
               processWithVip(intent);
               break;
           // Opening the contact list and adding a friend skip processWithVip, so they stay open
           // to users whose membership has lapsed.
           case R.id.ll_in_contactFragment_of_contact:
               intent=new Intent(getActivity(), ContactListActivity.class);
               startActivity(intent);
               break;
           case R.id.btn_in_popuwindow_of_addFriend:
               intent=new Intent(getActivity(), AddFriendsActivity.class);
               startActivity(intent);
               // The popup is dismissed after the activity is started, so the menu closes
               // whichever entry was picked.
               popupWindow.dismiss();
               break;
           case R.id.btn_in_popuwindow_of_applyDepartment:
               intent=new Intent(getActivity(), ApplyOrganizationActivity.class);
               processWithVip(intent);
               popupWindow.dismiss();
               break;
           case R.id.btn_in_popuwindow_of_addDepartment:
               intent=new Intent(getActivity(), CreateOrganizationActivity.class);
               processWithVip(intent);
               popupWindow.dismiss();
               break;
           case R.id.btn_in_popuwindow_of_addGroup:
               intent=new Intent(getActivity(), CreateGroupActivity.class);
               processWithVip(intent);
               popupWindow.dismiss();
               break;
       }
    }
    //处理所有加入会员机构群组逻辑
    private void processWithVip(Intent intent) {
        Date vipDate= DateUtils.stringToDate(SharedPreferencesManager.getInstance().getVIPTime(),"yyyy-MM-dd HH:mm:ss");
        Date nowDate = DateUtils.stringToDate(DateUtils.getFormatDate("yyyy-MM-dd HH:mm:ss"),"yyyy-MM-dd HH:mm:ss");
        if (vipDate.getTime()<=nowDate.getTime()&&!SharedPreferencesManager.getInstance().getId().equals("1")){
            Toast.show("您的会员已过期，请充值后再使用改功能！请点击主页左上角到个人中心→会员资格→会员续费延期");
        }else {
            startActivity(intent);
        }
    }

    /**
     * Only codes 0 and 2 are handled; any other code leaves the list and the refresh state
     * unchanged.
     */
    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        if ((response.get()).getCode()== 0){
            // On code 0 the data field is a JSON array string that fastjson turns into
            // ContactBean[]. Arrays.asList wraps it as a fixed-size list, which replaces the
            // adapter's whole data set.
            List<ContactBean> contactBeans = Arrays.asList(JSON.parseObject(response.get().getData(), ContactBean[].class));
            friendsListAdapter.replaceDatas(contactBeans);
            friendsListAdapter.notifyDataSetChanged();
            // Ends the refresh indicator; it is reached only on a code 0 reply.
            rv_in_contactFragment_of_friends.onRefreshComplete();
        }else if(2==response.get().getCode()){//code值为2，强制退出，重新登录
            // Shows the server's info text before sending the user to the login screen.
            Toast.show(response.get().getInfo());
            logout();
        }
    }

    /**
     * Runs in this order: application-level logout, then clearing the image loader's memory cache,
     * then marking the user logged out in preferences, then opening LoginActivity.
     */
    public void logout() {
        BaseApplication.getInstance().logout();
        (CircleImageLoader.getInstance(getActivity())).cleanMemCache();
        SharedPreferencesManager.getInstance().setLogin(false);
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    /**
     * Failures are ignored: the list keeps its previous contents and no message is shown.
     */
    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

    }
    private void queryContactList(){
        // The request carries the stored user id and secret as the "user" and "password"
        // parameters; its reply is handed back to this fragment's onSucceed.
        Request<BaseResultBean> mRequest=new BaseJsonRequest(URL.URL_GET_QUERY_CONTACTS_LIST);
        mRequest.add("user", SharedPreferencesManager.getInstance().getId());
        mRequest.add("password",SharedPreferencesManager.getInstance().getSecrete());
        CallServer.getRequestInstance().add(getActivity(),QUERY_CONTACT_LIST,mRequest,this,true,true);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // Sends the same full query, so a successful reply replaces the list instead of
            // appending to it.
            queryContactList();
    }

    /**
     * Pull-up has no paging here; the whole list arrives in one reply.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onItemClick(int position, Object data) {
        // The item data is cast to ContactBean. The chat screen receives the contact's username,
        // portrait and uid, and its display name falls back to the username when the real name is
        // null or empty.
        Intent intent=new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("receiver",((ContactBean)data).getUsername());
        intent.putExtra("receiverPortrait",((ContactBean)data).getPortrait());
        intent.putExtra("receiverId",((ContactBean)data).getUid());
        intent.putExtra("receiverName", TextUtils.isEmpty(((ContactBean)data).getRealname())?((ContactBean)data).getUsername():((ContactBean)data).getRealname());
        startActivity(intent);
    }


}
