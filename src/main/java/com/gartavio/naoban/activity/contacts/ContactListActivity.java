/*
 * Shows the signed-in user's contacts as an expandable list of groups, and lets the user open a
 * chat with a contact or add a group. onCreate wires the title buttons and the list to this
 * activity, then queryContactList sends the request. onSucceed parses the returned contacts,
 * passes them to a background thread that stores new ones in the local user table, and rebuilds
 * contactGroups. The inner adapter reads contactGroups for every count and row. The list is
 * requested again on pull-down, and when the add-group screen returns RESULT_OK.
 */
package com.gartavio.naoban.activity.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.bean.ContactGroupBean;
import com.gartavio.naoban.db.DatabaseHelper;
import com.gartavio.naoban.im.ChatNewActivity;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.CircleImageLoader;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContactListActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener
        ,ExpandableListView.OnChildClickListener{

    private ContactListAdapter contactListAdapter;
    /**
     * Stays null until the first successful response; the adapter treats null as zero groups. Each
     * refresh clears and refills this same list rather than replacing it.
     */
    private List<ContactGroupBean> contactGroups;
    private ExpandableListView elv_in_contactListActivity_of_contacts;
    private Button btn_in_contactListActivity_of_right;

    /**
     * QUERY_CONTACT_LIST is the request code passed to CallServer; ADD_CONTACT_GROUP is the
     * request code matched in onActivityResult.
     */
    private static final int QUERY_CONTACT_LIST=0;
    private static final int ADD_CONTACT_GROUP=1;
    /**
     * Holds only the most recent request, so onDestroy can cancel only that one.
     */
    private Request<BaseResultBean> queryContactRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        contactListAdapter=new ContactListAdapter(this);
        elv_in_contactListActivity_of_contacts=(ExpandableListView)findViewById(R.id.elv_in_contactListActivity_of_contacts);
        btn_in_contactListActivity_of_right=(Button)findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        ((TextView)findViewById(R.id.tv_in_normalTitle_of_title)).setText("联系人列表");
        btn_in_contactListActivity_of_right.setText("添加分组");
        btn_in_contactListActivity_of_right.setVisibility(View.VISIBLE);
        btn_in_contactListActivity_of_right.setPadding(0,0,0,0);
        findViewById(R.id.btn_in_normalTitle_of_leftBtn).setOnClickListener(this);
        btn_in_contactListActivity_of_right.setOnClickListener(this);
        elv_in_contactListActivity_of_contacts.setAdapter(contactListAdapter);
        elv_in_contactListActivity_of_contacts.setOnGroupClickListener(this);
        elv_in_contactListActivity_of_contacts.setOnChildClickListener(this);
        // Hides the default group indicator because getGroupView draws its own arrow icon.
        elv_in_contactListActivity_of_contacts.setGroupIndicator(null);
        queryContactList();
    }


    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // Only a result code of 0 updates the list; any other code leaves the groups shown before
        // unchanged.
        if(response.get().getCode()==0){
            // The data field is a JSON array text parsed into ContactBean objects; the list from
            // Arrays.asList is fixed-size and is only read afterwards.
            List<ContactBean> result= Arrays.asList(JSON.parseObject(response.get().getData(),ContactBean[].class));
            // Started before the groups are rebuilt and runs on its own thread, so the list
            // refreshes without waiting for the database writes.
            saveDataToDb(result);
            if(contactGroups==null){
                contactGroups=new CopyOnWriteArrayList<>();
            }else{
                contactGroups.clear();
            }
            // Groups by each contact's content, with an empty value mapped to the fallback group
            // name. Groups appear in first-seen order. For example, contacts A("Work"), B(""),
            // C("Work") give groups "Work"[A, C] and the fallback group [B].
            for(ContactBean value:result){//遍历联系人列表，将其分组
                if(contactGroups.size()==0){
                    addGroups(value);
                    continue;
                }
                boolean hasBeenAdd=false;
                for(ContactGroupBean contactGroup:contactGroups){
                    // This must match the name rule in addGroups, or contacts with empty content
                    // would start a new group each time instead of joining the fallback one.
                    String groupName=  TextUtils.isEmpty(value.getContent())?"未分组":value.getContent();
                    if(contactGroup.getGroupName().equals(groupName)){
                        contactGroup.getContacts().add(value);
                        hasBeenAdd=true;
                        break;
                    }
                }
                if(!hasBeenAdd){
                    addGroups(value);
                }
            }
            // The adapter reads contactGroups directly, so this notification alone makes the list
            // redraw with the new groups.
            contactListAdapter.notifyDataSetChanged();
        }
    }

    private void saveDataToDb(final List<ContactBean> result) {
       // A new thread is started on every successful response, and each one opens and closes its
       // own DatabaseHelper.
       new Thread(new Runnable() {
           @Override
           public void run() {
               SQLiteDatabase db;
               DatabaseHelper dbOpenHelper;
               dbOpenHelper = new DatabaseHelper(BaseApplication.getInstance());
               db = dbOpenHelper.getWritableDatabase();
               // One ContentValues object is reused for every insert; each insert writes the same
               // five keys, so no value from an earlier contact is left behind.
               ContentValues values = new ContentValues();
               for (ContactBean v : result) {
                   // 保存好友信息
                   Cursor cursor = db.rawQuery("select count(*) from user where uid = ?", new String[]{v.getUid()});
                   cursor.moveToFirst();
                   // Only uids not yet in the table are inserted; rows already stored are never
                   // updated with newer names or portraits.
                   if (cursor.getInt(0) == 0) {
                       values.put("uid", v.getUid());
                       values.put("username", v.getUsername());
                       values.put("realname", v.getRealname());
                       values.put("portrait", v.getPortrait());
                       values.put("intro", v.getContent());
                       // insert logs a failure (for example the same uid written meanwhile by
                       // another refresh) and returns -1, so the remaining contacts are still saved.
                       db.insert("user", null, values);
                   }
                   cursor.close();
               }
               db.close();
               dbOpenHelper.close();
           }
       }).start();

    }

    /**
     * Creates a group named after the contact's content, or the fallback name when content is
     * empty, with that contact as its first member. The group is appended to the end of
     * contactGroups.
     */
    private void addGroups(ContactBean value) {
        ContactGroupBean contactGroupBean=new ContactGroupBean();
        contactGroupBean.setGroupName(TextUtils.isEmpty(value.getContent())?"未分组":value.getContent());
        contactGroupBean.setContacts(new ArrayList<ContactBean>());
        contactGroupBean.getContacts().add(value);
        contactGroups.add(contactGroupBean);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed add-group screen causes no reload.
        if(RESULT_OK==resultCode){
            switch (requestCode){
                case ADD_CONTACT_GROUP:
                    queryContactList();
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                // Returns with ADD_CONTACT_GROUP, which onActivityResult uses to reload the list.
                startActivityForResult(new Intent(this, AddContactGroupActivity.class),ADD_CONTACT_GROUP);
                break;
        }
    }

    private void queryContactList(){
        // Each call builds a new request and overwrites the field, even when an earlier request is
        // still pending.
        queryContactRequest=new BaseJsonRequest(URL.URL_GET_QUERY_CONTACTS_LIST);
        queryContactRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryContactRequest.add("password",SharedPreferencesManager.getInstance().getSecrete());
        // The response comes back to onSucceed or onFailed with what set to QUERY_CONTACT_LIST.
        CallServer.getRequestInstance().add(this,QUERY_CONTACT_LIST,queryContactRequest,this,true,true);
    }
    /**
     * The base class handler is not called, and the list keeps whatever was last loaded.
     */
    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending request so that no response reaches this activity after it is
        // destroyed.
        if(queryContactRequest!=null) queryContactRequest.cancel();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down reloads the whole list through the same request as the first load.
        queryContactList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onRefresh() {
        super.onRefresh();
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        ContactBean data=contactGroups.get(groupPosition).getContacts().get(childPosition);
        // The chat screen receives the contact's username under the extra key "userId", not the
        // uid.
        startActivity(new Intent(this,ChatNewActivity.class).putExtra("userId",data.getUsername()));
        // Returning false leaves the click unconsumed, so the list's default handling still runs.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        // Every group in contactGroups is created by addGroups and is never null, so this returns
        // false and the list expands or collapses the group as usual.
        return contactGroups.get(groupPosition)==null;
    }

    /**
     * Reads the activity's contactGroups field at call time rather than holding its own copy. It
     * must be notified after each rebuild in onSucceed.
     */
    class ContactListAdapter extends BaseExpandableListAdapter{
        private Context context;
        public ContactListAdapter(Context context) {
            this.context=context;
        }
        @Override
        public int getGroupCount() {
            // Reports zero groups until the first successful response creates the list.
            return contactGroups==null?0:contactGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns 0 when the list is null, when groupPosition is past its end, or when a group
            // has no contacts list; otherwise it returns the group's contact count.
            return contactGroups==null?0:contactGroups.size()<=groupPosition
                    ?0:contactGroups.get(groupPosition).getContacts()==null?0:contactGroups.get(groupPosition).getContacts().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return contactGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return contactGroups.get(groupPosition).getContacts().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // A group's id comes from its name, which is unique, so an expanded group stays
            // expanded when a refresh moves it; child ids are positions and restart at 0 in every
            // group.
            return contactGroups.get(groupPosition).getGroupName().hashCode();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Inflates a row only when there is no recycled view and caches its views in a holder tag.
         * Every call resets the arrow image and the name, so recycled rows never show another
         * group's state.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder groupViewHolder;
            if (convertView == null){
                groupViewHolder= new GroupViewHolder();
                convertView= LayoutInflater.from(context).inflate(R.layout.item_of_group_in_contact_list_activity,parent,false);
                groupViewHolder.iv_in_contactListActivity_of_group_img=(ImageView)convertView.findViewById(R.id.iv_in_contactListActivity_of_group_img);
                groupViewHolder.tv_in_contactListActivity_of_group_name=(TextView)convertView.findViewById(R.id.tv_in_contactListActivity_of_group_name);
                convertView.setTag(groupViewHolder);
            }else{
                groupViewHolder=(GroupViewHolder)convertView.getTag();
            }
            if(isExpanded){
                groupViewHolder.iv_in_contactListActivity_of_group_img.setBackgroundResource(R.mipmap.icon_of_arrow_down);
            }else{
                groupViewHolder.iv_in_contactListActivity_of_group_img.setBackgroundResource(R.mipmap.icon_of_arrow_right);
            }
            groupViewHolder.tv_in_contactListActivity_of_group_name.setText(contactGroups.get(groupPosition).getGroupName());
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ContactViewHolder contactViewHolder;
            if (convertView == null){
                contactViewHolder= new ContactViewHolder();
                convertView= LayoutInflater.from(context).inflate(R.layout.item_of_contact_in_contact_list_activity,parent,false);
                contactViewHolder.iv_in_contactListActivity_of_contact_img=(ImageView)convertView.findViewById(R.id.iv_in_contactListActivity_of_of_photo);
                contactViewHolder.tv_in_contactListActivity_of_contact_name=(TextView)convertView.findViewById(R.id.tv_in_contactListActivity_of_of_name);
                contactViewHolder.rb_in_contactListActivity_of_check_state=(RadioButton)convertView.findViewById(R.id.rBtn_in_contactListActivity_of_check_state);
                convertView.setTag(contactViewHolder);
            }else{
                contactViewHolder=(ContactViewHolder)convertView.getTag();
            }
            ContactBean data=contactGroups.get(groupPosition).getContacts().get(childPosition);
            // Loads the portrait as a circle, with the default user photo as the placeholder.
            CircleImageLoader.getInstance(context).loadCircle(contactViewHolder.iv_in_contactListActivity_of_contact_img
                    ,R.mipmap.icon_of_default_user_photo,data.getPortrait());
            // Shows the real name, or the username when the real name is empty.
            contactViewHolder.tv_in_contactListActivity_of_contact_name.setText(TextUtils.isEmpty(data.getRealname())?data.getUsername():data.getRealname());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for onChildClick to be reached when a contact row is
            // tapped.
            return true;
        }

        class GroupViewHolder{
            public TextView tv_in_contactListActivity_of_group_name;
            public ImageView iv_in_contactListActivity_of_group_img;
        }

        class ContactViewHolder{
            public TextView tv_in_contactListActivity_of_contact_name;
            public ImageView iv_in_contactListActivity_of_contact_img;
            public RadioButton rb_in_contactListActivity_of_check_state;
        }
    }
}
