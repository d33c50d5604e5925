/*
 * Lets the user create a contact group from a name and a set of members, then posts it to the
 * server. Tapping the name row opens EditActivity and the member row opens ChooseContactActivity,
 * both for a result, and onActivityResult routes each reply by its request code into the name view
 * or into memberIds. The confirm button runs verifyParameter, and addGroup sends the request only
 * when both a trimmed name and member ids exist. onSucceed closes the screen with RESULT_OK once
 * the server reports code 0.
 */
package com.gartavio.naoban.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.EditActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.List;

public class AddContactGroupActivity extends BaseActivity {
    private TextView tv_in_addContactGroupActivity_of_groupName;
    private TextView tv_in_addContactGroupActivity_of_member;
    private Button btn_in_normalTitle_of_rightBtn;

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the two replies apart
     * by them, so the values must stay distinct.
     */
    public static final int CHOOSE_MEMBER = 1;
    public static final int EDIT_GROUP_NAME = 2;

    /**
     * Kept as a field so onDestroy can cancel a request that is still in flight.
     */
    private Request<BaseResultBean> addRequest;
    /**
     * What-code handed to CallServer with the add request; this screen sends only one kind of
     * request, so onSucceed does not check it.
     */
    private static final int ADD_CONTACT_GROUP_REQUEST = 0;
    /**
     * Comma-separated uids built by updateForResult from the chosen contacts; null until a member
     * choice returns, which verifyParameter treats as empty.
     */
    private String memberIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact_group);
        tv_in_addContactGroupActivity_of_groupName = (TextView) findViewById(R.id.tv_in_addContactGroupActivity_of_groupName);
        tv_in_addContactGroupActivity_of_member = (TextView) findViewById(R.id.tv_in_addContactGroupActivity_of_member);
        TextView tv_in_normalTitle_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        tv_in_normalTitle_of_title.setText("添加分组");
        findViewById(R.id.btn_in_normalTitle_of_leftBtn).setOnClickListener(this);
        btn_in_normalTitle_of_rightBtn = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        btn_in_normalTitle_of_rightBtn.setText("确定");
        btn_in_normalTitle_of_rightBtn.setVisibility(View.VISIBLE);
        btn_in_normalTitle_of_rightBtn.setOnClickListener(this);
        findViewById(R.id.ll_in_addContactGroupActivity_of_groupName).setOnClickListener(this);
        findViewById(R.id.ll_in_addContactGroupActivity_of_groupMember).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_in_addContactGroupActivity_of_groupName:
                toEditActivity("分组名称", EDIT_GROUP_NAME);
                break;
            case R.id.ll_in_addContactGroupActivity_of_groupMember:
                toChooseContactActivity( "联系人",CHOOSE_MEMBER);
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                // Nothing is sent unless verifyParameter passes, and it shows its own toast when
                // it fails.
                if (verifyParameter()) {
                    addGroup();
                }
                break;
        }
    }

    private boolean verifyParameter() {
        // The name is checked first, so with both fields empty only the name message appears; a
        // name of only spaces counts as empty because of trim.
        if (TextUtils.isEmpty(tv_in_addContactGroupActivity_of_groupName.getText().toString().trim())) {
            com.gartavio.naoban.utils.common.Toast.show("分组名称不能为空！");
            return false;
        } else if (TextUtils.isEmpty(memberIds)) {
            com.gartavio.naoban.utils.common.Toast.show("分组成员员不能为空！");
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled returns are ignored, leaving the previous name and members in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == CHOOSE_MEMBER) {
                // A reply without the selectedUsers extra yields an empty string, which clears
                // memberIds so the next confirm is rejected, while the member view keeps its old
                // text.
                memberIds = updateForResult(data, tv_in_addContactGroupActivity_of_member);
            } else if (requestCode == EDIT_GROUP_NAME && data.hasExtra("info")) {
                tv_in_addContactGroupActivity_of_groupName.setText(data.getStringExtra("info"));
            }
        }
    }

    /**
     * Shows the chosen contacts' names in the given view and returns their ids, comma separated.
     */
    String updateForResult(Intent data, TextView textView) {
        // Example: for contacts with uid 5 and realname Ann, and uid 9 with an empty realname and
        // username bob, ids becomes "5,9" and the view shows "Ann,bob"; a comma follows every
        // entry except the last, so there is no trailing separator.
        StringBuilder ids = new StringBuilder();
        if (data.hasExtra("selectedUsers")) {
            List<ContactBean> result = data.getParcelableArrayListExtra("selectedUsers");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < result.size(); i++) {
                String name;
                // Falls back to the username when the realname is null or empty.
                if (TextUtils.isEmpty(result.get(i).getRealname())) {
                    name = result.get(i).getUsername();
                } else {
                    name = result.get(i).getRealname();
                }
                if (i != result.size() - 1) {
                    ids.append(result.get(i).getUid() + ",");
                    sb.append(name + ",");
                } else {
                    ids.append(result.get(i).getUid());
                    sb.append(name);
                }
            }
            textView.setText(sb);
        }
        return ids.toString();
    }


    private void toChooseContactActivity(String info, int requestCode) {
        Intent intent = new Intent(this, ChooseContactActivity.class);
        intent.putExtra("chooseContactActivityTitle", info);
        startActivityForResult(intent, requestCode);
    }

    private void toEditActivity(String info, int requestCode) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("editActivityTitle", info);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // Only code 0 counts as success; other codes are not handled here and the screen stays
        // open.
        if (response.get().getCode() == 0) {
            Toast.show(response.get().getInfo());
            Intent intent = new Intent();
            // The empty intent with RESULT_OK reports to the launching activity's onActivityResult
            // that a group was added.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void addGroup() {
        // Sends the stored user id and secret from SharedPreferencesManager as credentials, the
        // member ids as links and the trimmed name as value.
        addRequest = new BaseJsonRequest(URL.URL_GET_ADD_CONTACTS_GROUP_LIST);
        addRequest.add("user", SharedPreferencesManager.getInstance().getId());
        addRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        addRequest.add("links", memberIds);
        addRequest.add("value", tv_in_addContactGroupActivity_of_groupName.getText().toString().trim());
        CallServer.getRequestInstance().add(this, ADD_CONTACT_GROUP_REQUEST, addRequest, this, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // addRequest stays null if no confirm ever passed validation, hence the check.
        if (addRequest != null) {
            addRequest.cancel();
        }
    }
}
