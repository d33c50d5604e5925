/*
 * Collects an organization application, made of a name, industry, scale, the applicant's position
 * and a yes/no authorization choice, and posts it to the server. The right title button calls
 * applyOrganization with no local checks. onSucceed closes the screen once a reply to that request
 * carries code 0. The two check boxes act as one yes/no switch through onCheckedChanged, and only
 * the yes box's state is sent.
 */
package com.gartavio.naoban.activity.contacts;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

public class ApplyOrganizationActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private Button btn_in_editActivity_of_back;
    private Button btn_in_editActivity_of_sure;
    private TextView tv_in_editActivity_of_title;
    private EditText et_of_member_number;
    private EditText et_of_position;
    private EditText et_of_industry;
    private EditText et_of_name;
    private CheckBox cb_of_yes;
    private CheckBox cb_of_no;
    private Request<BaseResultBean> applyRequest;

    private static final int ADD_FEEDBACK = 2;
    /**
     * APPLY_ORGANIZATION is the what-code applyOrganization sends, and the one on which onSucceed
     * finishes.
     */
    private static final int APPLY_ORGANIZATION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_organization);
        btn_in_editActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_editActivity_of_sure = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_editActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        et_of_name = (EditText) findViewById(R.id.et_of_name);
        et_of_industry = (EditText) findViewById(R.id.et_of_industry);
        et_of_member_number = (EditText) findViewById(R.id.et_of_member_number);
        et_of_position = (EditText) findViewById(R.id.et_of_position);
        cb_of_yes = (CheckBox) findViewById(R.id.cb_of_yes);
        cb_of_no = (CheckBox) findViewById(R.id.cb_of_no);
        cb_of_yes.setOnCheckedChangeListener(this);
        cb_of_no.setOnCheckedChangeListener(this);

        // The title comes from the launching intent when one is given; otherwise the layout's text
        // stays.
        if (getIntent().hasExtra("editActivityTitle")) {
            tv_in_editActivity_of_title.setText(getIntent().getStringExtra("editActivityTitle"));
        }
        btn_in_editActivity_of_sure.setText("申请");
        btn_in_editActivity_of_sure.setVisibility(View.VISIBLE);
        btn_in_editActivity_of_back.setOnClickListener(this);
        btn_in_editActivity_of_sure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                applyOrganization();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // Any code-0 reply shows the server's info message, but only an APPLY_ORGANIZATION reply
        // then closes the screen.
        if (response.get().getCode() == 0) {
            Toast.show(response.get().getInfo());
            switch (what) {
                case APPLY_ORGANIZATION:
                    finish();
                    break;
            }
        }
    }

    private void applyOrganization() {
        applyRequest = new BaseJsonRequest(URL.URL_GET_APPLY_ORGANIZATION);
        applyRequest.add("user", SharedPreferencesManager.getInstance().getId());
        applyRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        applyRequest.add("name", et_of_name.getText().toString().trim());
        applyRequest.add("industry", et_of_industry.getText().toString().trim());
        // The member-number field is sent as scale, as trimmed text rather than a parsed number.
        applyRequest.add("scale", et_of_member_number.getText().toString().trim());
        applyRequest.add("position", et_of_position.getText().toString().trim());
        // Sends the yes box's state; if neither box was touched this is false, the same as
        // choosing no.
        applyRequest.add("authorize", cb_of_yes.isChecked());
        CallServer.getRequestInstance().add(this, APPLY_ORGANIZATION, applyRequest, this, true, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (applyRequest != null) {
            applyRequest.cancel(true);
        }
    }

    // Keeps the yes/no check boxes mutually exclusive.
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Trace: checking yes calls cb_of_no.setChecked(false), which fires this listener for no
        // with false; that sets no to false and yes to true, both already so, and CompoundButton
        // notifies only on a real change, so the chain stops. Unchecking yes likewise checks no,
        // so both are unchecked only before either is touched.
        switch (buttonView.getId()) {
            case R.id.cb_of_yes:
                cb_of_no.setChecked(!isChecked);
                // Setting the box that raised the event is a no-op, because it already holds
                // isChecked.
                cb_of_yes.setChecked(isChecked);
                break;
            case R.id.cb_of_no:
                cb_of_no.setChecked(isChecked);
                cb_of_yes.setChecked(!isChecked);
                break;

        }
    }
}
