/*
 * Shows a single text field whose title, taken from the "editActivityTitle" extra, decides what
 * the confirm button does. The feedback title sends a feedback request. Group, department and
 * superior-department titles hand the typed text straight back to the caller through setResult.
 * Any other title sends a profile-field update. Server replies reach onSucceed, which runs the
 * base handling and then, on code 0, finishes the screen, returning the text as "info" for profile
 * updates. The latest request is kept in a field so onDestroy can cancel it.
 */
package com.gartavio.naoban.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

/**
 * 类描述：编辑界面
 */
public class EditActivity extends BaseActivity {
    private TextView tv_in_editActivity_of_title;
    private Button btn_in_editActivity_of_back;
    private Button btn_in_editActivity_of_sure;
    private EditText et_in_editActivity_of_content;
    /**
     * Overwritten by each submission, so it always holds only the most recent request.
     */
    private Request<BaseResultBean> request;

    /**
     * Passed to CallServer as the request's "what" code and echoed back in onSucceed to tell which
     * request answered.
     */
    private static final int UPDATE_USER_INFO = 0;
    private static final int ADD_FEEDBACK = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        btn_in_editActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_editActivity_of_sure = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_editActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        et_in_editActivity_of_content = (EditText) findViewById(R.id.et_in_editActivity_of_content);

        // The extra is optional. Without it the title view keeps its layout text, and that text is
        // what later decides the confirm branch.
        if (getIntent().hasExtra("editActivityTitle")) {
            tv_in_editActivity_of_title.setText(getIntent().getStringExtra("editActivityTitle"));
        }
        // The shared title layout's right button is turned into the confirm button.
        btn_in_editActivity_of_sure.setText("确认");
        btn_in_editActivity_of_sure.setVisibility(View.VISIBLE);
        btn_in_editActivity_of_back.setOnClickListener(this);
        btn_in_editActivity_of_sure.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                // The displayed title text, trimmed, selects the action: the feedback literal goes
                // to addFeedback and every other title goes to submitUpdate.
                String title = tv_in_editActivity_of_title.getText().toString().trim();
                if(title.equals("意见反馈")){
                    addFeedback();
                }else{
                    submitUpdate(title);
                }
                break;
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        // The base class has already handled code 2 (logout) and other non-zero codes (toast). On
        // code 0, an UPDATE_USER_INFO reply returns the entered text as "info" with RESULT_OK.
        // Both request kinds then finish the screen; a feedback reply finishes without setting a
        // result.
        super.onSucceed(what, response);
        if (response.get().getCode() == 0) {
            Toast.show(response.get().getInfo());
            switch (what) {
                case UPDATE_USER_INFO:
                    Intent intent = new Intent();
                    intent.putExtra("info", et_in_editActivity_of_content.getText().toString().trim());
                    setResult(RESULT_OK, intent);
                    break;
            }
            finish();
        }
    }

    /**
     * 编辑提交
     * @param title
     */
    void submitUpdate(String title) {
        // These titles only collect text for the caller and make no network request. Any title not
        // matched here, such as the user-name string, goes on to updateUserInfo.
        if (title.equals(getResources().getString(R.string.group_name))) {
            returnForResult();
        } else if (title.equals(getResources().getString(R.string.superior_department))) {
            returnForResult();
        } else if (title.equals("分组名称")) {
            returnForResult();
        }else if(title.equals(getResources().getString(R.string.department_name))){
            returnForResult();
        } else {
            updateUserInfo(title);
        }
    }

    /**
     * 返回添加结果到调用的地方
     */
    void returnForResult() {
        Intent intent = new Intent();
        intent.putExtra("info", et_in_editActivity_of_content.getText().toString().trim());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void updateUserInfo(String title) {
        request = new BaseJsonRequest(URL.URL_GET_UPDATE_USER_INFO);
        // Each request carries the stored account id and the stored value read by getSecrete from
        // SharedPreferencesManager.
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        // Maps the title to the server field key, for example the update_user_city title to "shi".
        // If the title matches none of these, key is left as the empty string and the request is
        // still sent.
        String key = "";
        if (title.equals(getResources().getString(R.string.update_user_name))) {
            key = "realname";
        } else if (title.equals(getResources().getString(R.string.update_user_province))) {
            key = "sheng";
        } else if (title.equals(getResources().getString(R.string.update_user_phone))) {
            key = "username";
        } else if (title.equals(getResources().getString(R.string.update_user_city))) {
            key = "shi";
        } else if (title.equals(getResources().getString(R.string.update_user_position))) {
            key = "appointment";
        } else if (title.equals(getResources().getString(R.string.update_user_description))) {
            key = "intro";
        }
        request.add("key", key);
        request.add("value", et_in_editActivity_of_content.getText().toString().trim());
        // Queued under UPDATE_USER_INFO with this activity as listener, so the reply arrives in
        // onSucceed.
        CallServer.getRequestInstance().add(this, UPDATE_USER_INFO, request, this, false, true);
    }

    /**
     * 添加反馈
     */
    private void addFeedback(){
        request = new BaseJsonRequest(URL.URL_GET_ADD_FEEDBACK);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        request.add("content", et_in_editActivity_of_content.getText().toString().trim());
        // Queued under ADD_FEEDBACK. onSucceed sets no result for this code and only shows the
        // message and finishes.
        CallServer.getRequestInstance().add(this, ADD_FEEDBACK, request, this, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the request held in the field is cancelled, because each submission replaces the
        // previous one.
        if (request != null)
            request.cancel(true);
    }
}
