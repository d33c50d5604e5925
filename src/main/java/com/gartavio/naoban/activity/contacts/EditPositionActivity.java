/*
 * Lets the user type a new position text for the contacts whose ids arrive in the "id" extra, send
 * it to the server, and on success hand the typed text back to the caller. The right title button
 * calls updatePosition, which builds a form request from the stored login values and the trimmed
 * field text. onSucceed checks the result code and returns the text in the "info" extra with
 * RESULT_OK. The pending request is kept in a field so that onDestroy can cancel it.
 */
package com.gartavio.naoban.activity.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

public class EditPositionActivity extends BaseActivity {

    /**
     * This is the what tag passed to CallServer; since only one request type exists, onSucceed
     * does not switch on it.
     */
    private static final int UPDATE_POSTION = 0;
    private EditText et_in_editPositionActivity;
    private RestRequest<BaseResultBean> request;

    /**
     * These are the ids of the contacts being edited, sent unchanged as the "users" parameter; the
     * field stays null when the launching intent has no "id" extra.
     */
    private String ids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_position);

        if (getIntent().hasExtra("id")) {
            ids = getIntent().getStringExtra("id");
        }

        et_in_editPositionActivity = (EditText) findViewById(R.id.et_in_editPositionActivity);
        ((TextView) findViewById(R.id.tv_in_normalTitle_of_title)).setText("编辑职位");
        findViewById(R.id.btn_in_normalTitle_of_leftBtn).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn)).setText("确定");
        findViewById(R.id.btn_in_normalTitle_of_rightBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_in_normalTitle_of_rightBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // 左按钮
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            // 右按钮
            case R.id.btn_in_normalTitle_of_rightBtn:
                updatePosition();
                break;
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);

        // Code 0 means success; for any other code this method neither sets a result nor finishes.
        if (response.get().getCode() == 0) {
            Toast.show(response.get().getInfo());
            Intent intent = new Intent();
            // The text is read again from the field, not from the sent request, so the caller gets
            // whatever the field holds when the answer arrives.
            intent.putExtra("info", et_in_editPositionActivity.getText().toString().trim());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void updatePosition() {
        request = new BaseJsonRequest(URL.URL_GET_UPDATE_ORGANIZATION_OPPOINTMENT);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        request.add("users", ids);
        request.add("value", et_in_editPositionActivity.getText().toString().trim());
        // Reassigning request drops the reference to any earlier one, so onDestroy cancels only
        // the latest submission.
        CallServer.getRequestInstance().add(this, UPDATE_POSTION, request, this, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (request != null) {
            request.cancel();
        }
    }
}
