/*
 * Confirms a login request by sending a code taken from the intent to the accept-login endpoint.
 * The code goes with the stored user id and secret when the ensure button is pressed. Any server
 * reply shows a success or failure toast, chosen by its code, and closes the screen. A network
 * failure closes the screen without a toast here.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.os.Bundle;
import android.view.View;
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

public class AcceptLoginActivity extends BaseActivity {
    /**
     * The what code that ties the reply to this request.
     */
    private static final int ACCEPT_LOGIN = 11;
    private RestRequest<BaseResultBean> request;
    /**
     * Filled from the "code" extra; it stays null when that extra is absent.
     */
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_login);
        findViewById(R.id.btn_in_normalTitle_of_leftBtn).setOnClickListener(this);
        findViewById(R.id.btn_in_acceptActivity_of_ensure).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_in_normalTitle_of_title)).setText("登录授权");
        if (getIntent().hasExtra("code"))
            code = getIntent().getStringExtra("code");
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        String msg;
        // Code 0 from the server means the login was accepted.
        if (response.get().getCode() == 0) {
            msg = "授权成功！";
        } else {
            msg = "授权失败！";
        }
        Toast.show(msg);
        finish();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        finish();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_in_acceptActivity_of_ensure:
                acceptLogin();
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }

    private void acceptLogin() {
        request = new BaseJsonRequest(URL.URL_GET_ACCEPT_LOGIN);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        request.add("code", code);
        // The reply comes back through onSucceed or onFailed, and both of them finish the screen.
        CallServer.getRequestInstance().add(this, ACCEPT_LOGIN, request, this, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the request if the user leaves before the reply arrives.
        if (request != null) {
            request.cancel();
        }
    }
}
