/*
 * Collects a department's name, superior, responsible people and members on one form, then posts
 * them to the server as a new organization. onClick opens EditActivity,
 * SuperiorOrganizationListActivity or ChooseContactActivity with a request code. onActivityResult
 * writes each result into its label and, for the pickers, into the superior id or the comma-joined
 * uid fields. The create button sends the request only once a superior has been chosen. A reply
 * with code 0 shows its message and closes the screen.
 */
package com.gartavio.naoban.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.EditActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.bean.OrganizationInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.common.ToastManager;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.List;

public class CreateOrganizationActivity extends BaseActivity {

    private Button btn_in_createOrganizationActivity_of_cancel, btn_in_createOrganizationActivity_of_create;
    private TextView tv_in_createOrganizationActivity_of_title;
    private LinearLayout ll_in_createOrganizationActivity_of_departmentName,
            ll_in_createOrganizationActivity_of_superior,
            ll_in_createOrganizationActivity_of_responsibility, ll_in_createOrganizationActivity_of_member;
    private TextView tv_in_createOrganizationActivity_of_superior, tv_in_createOrganizationActivity_of_departmentName,
            tv_in_createOrganizationActivity_of_responsibilityPerson,
            tv_in_createOrganizationActivity_of_member;

    /**
     * ADD_DEPARTMENT tags the server request for onSucceed; the rest are request codes matched in
     * onActivityResult.
     */
    public static final int ADD_DEPARTMENT = 100;
    public static final int CHOOSE_MAIN = 0;
    public static final int CHOOSE_MEMBER = 1;
    public static final int EDIT_SUPERIOR_ORGANIZATION = 3;
    public static final int EDIT_ORGANIZATION_NAME = 4;
    public static final int CHOOSE_SUPERIOR = 5;

    private Request<BaseResultBean> addRequest;

    /**
     * Id of the chosen superior as a string; "0" means none, which the create button refuses.
     */
    private String superior = "0";
    /**
     * Comma-joined uids of the responsible people, and below of the members, such as "3,5,8"; null
     * until picked and sent as they stand.
     */
    private String responsibilityIds;
    private String memberIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_department);
        // findView has to run before initEvent, which sets text and listeners on the views it
        // finds.
        findView();
        initEvent();
    }

    private void findView() {
        ll_in_createOrganizationActivity_of_departmentName =
                findViewById(R.id.ll_in_createOrganizationActivity_of_departmentName);
        ll_in_createOrganizationActivity_of_superior =
                findViewById(R.id.ll_in_createOrganizationActivity_of_superior);
        ll_in_createOrganizationActivity_of_responsibility =
                findViewById(R.id.ll_in_createOrganizationActivity_of_responsibility);
        ll_in_createOrganizationActivity_of_member =
                findViewById(R.id.ll_in_createOrganizationActivity_of_member);


        btn_in_createOrganizationActivity_of_cancel =
                findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_createOrganizationActivity_of_create =
                findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_createOrganizationActivity_of_title =
                findViewById(R.id.tv_in_normalTitle_of_title);

        tv_in_createOrganizationActivity_of_superior =
                findViewById(R.id.tv_in_createOrganizationActivity_of_superior);
        tv_in_createOrganizationActivity_of_departmentName =
                findViewById(R.id.tv_in_createOrganizationActivity_of_departmentName);
        tv_in_createOrganizationActivity_of_responsibilityPerson =
                findViewById(R.id.tv_in_createOrganizationActivity_of_responsibilityPerson);
        tv_in_createOrganizationActivity_of_member =
                findViewById(R.id.tv_in_createOrganizationActivity_of_member);
    }

    private void initEvent() {
        tv_in_createOrganizationActivity_of_title.setText(R.string.create_department_title);
        btn_in_createOrganizationActivity_of_create.setText(R.string.btn_create);
        btn_in_createOrganizationActivity_of_create.setVisibility(View.VISIBLE);
        btn_in_createOrganizationActivity_of_create.setOnClickListener(this);
        btn_in_createOrganizationActivity_of_cancel.setOnClickListener(this);
        btn_in_createOrganizationActivity_of_create.setOnClickListener(this);
        ll_in_createOrganizationActivity_of_departmentName.setOnClickListener(this);
        ll_in_createOrganizationActivity_of_superior.setOnClickListener(this);
        ll_in_createOrganizationActivity_of_responsibility.setOnClickListener(this);
        ll_in_createOrganizationActivity_of_member.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The activity is the listener for all rows and title buttons, so the view id picks which
        // screen to open.
        switch (v.getId()) {
            case R.id.ll_in_createOrganizationActivity_of_superior:
                toChooseOrganization(CHOOSE_SUPERIOR);
                break;
            case R.id.ll_in_createOrganizationActivity_of_departmentName:
                toEditActivity(getResources().getString(R.string.department_name), EDIT_ORGANIZATION_NAME);
                break;
            case R.id.ll_in_createOrganizationActivity_of_responsibility:
                toChooseContactActivity("联系人", CHOOSE_MAIN);
                break;
            case R.id.ll_in_createOrganizationActivity_of_member:
                toChooseContactActivity("联系人", CHOOSE_MEMBER);
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                // The superior is the only field checked before sending; a null, empty or "0"
                // value gives a toast instead of a request.
                if (TextUtils.isEmpty(superior) || superior.equals("0")) {
                    ToastManager.getInstance(BaseApplication.getInstance())
                            .show("上级部门不能为空！");
                } else {
                    createDepartment();
                }

                break;
            default:
                break;
        }
    }

    private void toChooseOrganization(int requestCode) {
        Intent intent = new Intent(this, SuperiorOrganizationListActivity.class);
        startActivityForResult(intent, requestCode);
    }

    private void toEditActivity(String editActivityTitle, int requestCode) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("editActivityTitle", editActivityTitle);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, so a cancelled picker or editor leaves earlier
        // values in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_MAIN:
                    responsibilityIds = updateForResult(data, tv_in_createOrganizationActivity_of_responsibilityPerson);
                    break;
                case CHOOSE_MEMBER:
                    memberIds = updateForResult(data, tv_in_createOrganizationActivity_of_member);
                    break;
                case EDIT_SUPERIOR_ORGANIZATION:
                    updateTextView(tv_in_createOrganizationActivity_of_superior, data);
                    break;
                case EDIT_ORGANIZATION_NAME:
                    updateTextView(tv_in_createOrganizationActivity_of_departmentName, data);
                    break;
                case CHOOSE_SUPERIOR:
                    // With a "superior" extra, the bean's id becomes the string that is sent (id
                    // 12 gives "12") and its name is shown. Without the extra, both are reset, so
                    // the create button refuses again.
                    if (data.hasExtra("superior")) {
                        OrganizationInfoBean superiorBean = data.getParcelableExtra("superior");
                        superior = String.valueOf(superiorBean.getId());
                        tv_in_createOrganizationActivity_of_superior.setText(superiorBean.getName());
                    } else {
                        superior = "0";
                        tv_in_createOrganizationActivity_of_superior.setText("");
                    }
                    break;
            }
        }
    }

    /**
     * Joins the picked uids with commas into the return value and shows each contact's realname,
     * or its username when the realname is empty, in tv. For example, uids 3 and 5 with realnames
     * "A" and "" and username "b" return "3,5" and show "A,b". Without a "selectedUsers" extra it
     * returns "" and leaves tv alone, so the stored ids become empty while the label keeps the old
     * names.
     */
    String updateForResult(Intent data, TextView tv) {
        StringBuilder stringBuilder = new StringBuilder();
        if (data.hasExtra("selectedUsers")) {
            List<ContactBean> contacts = data.getParcelableArrayListExtra("selectedUsers");
            StringBuilder builder = new StringBuilder();
            String s = null;
            for (int i = 0; i < contacts.size(); i++) {
                if (TextUtils.isEmpty(contacts.get(i).getRealname())) s = contacts.get(i).getUsername();
                else s = contacts.get(i).getRealname();
                // Commas go only between entries, so n contacts give n-1 separators and none
                // trailing.
                if (i != contacts.size() - 1) {
                    stringBuilder.append(contacts.get(i).getUid() + ",");
                    builder.append(s + ",");
                } else {
                    stringBuilder.append(contacts.get(i).getUid());
                    builder.append(s);
                }
            }
            tv.setText(builder);
        }
        return stringBuilder.toString();
    }

    /**
     * Copies the editor's "info" text into tv; a result without that extra leaves tv unchanged.
     */
    void updateTextView(TextView tv, Intent data) {
        if (data.hasExtra("info")) {
            String s = data.getStringExtra("info");
            tv.setText(s);
        }
    }

    private void toChooseContactActivity(String title, int requestCode) {
        Intent intent = new Intent(this, ChooseContactActivity.class);
        intent.putExtra("chooseContactActivityTitle", title);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // On code 0 shows the server's info message and closes; other codes do nothing here beyond
        // the super call.
        if (response.get().getCode() == 0) {
            Toast.show(response.get().getInfo());
            finish();
        }
    }

    /**
     * Sends the stored user id and secret, the trimmed name, the superior id, the member and
     * manager uid strings and empty type and content, tagged ADD_DEPARTMENT so the reply reaches
     * onSucceed.
     */
    private void createDepartment() {
        addRequest = new BaseJsonRequest(URL.URL_GET_ADD_ORGANIZATION);
        addRequest.add("user", SharedPreferencesManager.getInstance().getId());
        addRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        addRequest.add("name", tv_in_createOrganizationActivity_of_departmentName.getText().toString().trim());
        addRequest.add("superior", superior);
        addRequest.add("member", memberIds);
        addRequest.add("type", "");
        addRequest.add("content", "");
        addRequest.add("manager", responsibilityIds);
        CallServer.getRequestInstance().add(this, ADD_DEPARTMENT, addRequest,
                this, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a request still pending so its reply is not delivered after the activity is
        // gone.
        if (addRequest != null)
            addRequest.cancel();
    }
}
