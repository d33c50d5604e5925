/*
 * Changes the account's phone number. The user enters a new number, asks SMSSDK to text a code to
 * it, then submits number and code with the stored user id and secret to the update-phone
 * endpoint. Both buttons first pass the number through isPhoneNumber, which shows the reason in a
 * toast and blocks the action when the number fails a check. SMS events reach an SDK handler,
 * registered in onCreate and removed in onDestroy, and are reported as toasts. A successful update
 * stores the number and returned password, marks the user logged in and closes the screen.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ChangeNumberBean;
import com.gartavio.naoban.bean.SecreteBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.PartternUtil;
import com.gartavio.naoban.utils.common.ToastManager;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

public class ChangeNumberActivity extends BaseActivity {
    /**
     * What codes that route replies in onSucceed: one for the code check, one for the phone
     * update.
     */
    private static final int VERTFY_CODE_WHAT = 0;
    private static final int LOGIN_WHAT = 1;
    private Button btn_in_changeNumberActivity_getVerifyCode;
    private Button btn_in_changeNumberActivity_of_back;
    private Button btn_in_changeNumberActivity_of_ok;
    private Button btn_in_changeNumberActivity_of_rightBtn;
    private TextView tv_in_changeNumberActivity_of_title;
    private EditText et_in_changeNumberActivity_of_phoneNumber;
    private EditText et_in_changeNumberActivity_of_verificationCode;
    private ChangeNumberBean changeNumberBean;
    /**
     * Kept in a field so onDestroy can cancel a pending update.
     */
    private Request<BaseResultBean> loginRequest;
    /**
     * Country code passed to SMSSDK with every code request; being static, it is shared by all
     * instances.
     */
    private static String country = "86";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_number);
        findView();
        initEvent();
    }

    /**
     * 获取控件
     */
    private void findView() {
        // The title text and the back button come from the shared normal-title layout ids.
        tv_in_changeNumberActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        btn_in_changeNumberActivity_of_rightBtn = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        btn_in_changeNumberActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_changeNumberActivity_getVerifyCode = (Button) findViewById(R.id.btn_in_changeNumberActivity_getVerifyCode);
        et_in_changeNumberActivity_of_phoneNumber = (EditText) findViewById(R.id.et_in_changeNumberActivity_of_phone);
        et_in_changeNumberActivity_of_verificationCode = (EditText) findViewById(R.id.et_in_changeNumberActivity_of_verificationCode);
        btn_in_changeNumberActivity_of_ok = (Button) findViewById(R.id.btn_in_changeNumberActivity_ok);
    }

    private void initEvent() {
        btn_in_changeNumberActivity_getVerifyCode.setOnClickListener(this);
        btn_in_changeNumberActivity_of_ok.setOnClickListener(this);
        tv_in_changeNumberActivity_of_title.setText(R.string.change_number_title);
        btn_in_changeNumberActivity_of_back.setOnClickListener(this);
        registerSSDK();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_in_changeNumberActivity_getVerifyCode:
                // No SMS is requested unless the trimmed number passes isPhoneNumber, which shows
                // its own toast on failure.
                if (isPhoneNumber(et_in_changeNumberActivity_of_phoneNumber.getText().toString().trim())) {
                    SMSSDK.getVerificationCode(country, et_in_changeNumberActivity_of_phoneNumber.getText().toString().trim());
                }
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_changeNumberActivity_ok:
                // Only the number is checked here; the verification code field is sent as typed,
                // even when empty.
                if (isPhoneNumber(et_in_changeNumberActivity_of_phoneNumber.getText().toString().trim())) {
                    updatePhone();
                }

                break;
        }
    }

    /**
     * 注册SDK
     */
    private void registerSSDK() {
        // Called from initEvent on every onCreate, so each new instance initialises the SDK and
        // registers another handler; onDestroy unregisters it.
        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
        EventHandler eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {

                // Only completed events for submitting a code, getting a code or listing countries
                // are reported; other completed events do nothing.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    //回调完成
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        //提交验证码成功
                        showToastInThread("提交验证码成功");
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        //获取验证码成功
                        showToastInThread("获取验证码成功");
                    } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                        //返回支持发送验证码的国家列表
                        Logger.e(data.toString());
                    }
                } else {
                    //回调失败
                    JSONObject jsonObject = JSON.parseObject(((Throwable) data).getMessage());
                    // On failure, data is cast to Throwable and its message is parsed as a JSON
                    // object; the user sees its "detail" value.
                    showToastInThread(jsonObject.get("detail").toString());


                }
            }

        };
        SMSSDK.registerEventHandler(eh); //注册短信回调
    }

    /**
     * 是否是电话号码
     *
     * @param phoneNumber 电话号码
     * @return true or false
     */
    private boolean isPhoneNumber(String phoneNumber) {
        // Checks run in order: empty, shorter than 11 characters, then PartternUtil.isMobilePone.
        // The first check that fails shows its toast and returns false. For example, "12345" shows
        // the too-short message and the pattern is never tried.
        boolean result = false;
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastManager.getInstance(BaseApplication.getInstance()).show(R.string.phoneNumber_is_null);
        } else if (phoneNumber.length() < 11) {
            ToastManager.getInstance(BaseApplication.getInstance()).show(R.string.phoneNumber_is_short);
        } else if (!PartternUtil.isMobilePone(phoneNumber)) {
            ToastManager.getInstance(BaseApplication.getInstance()).show(R.string.phoneNumber_is_wrong);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // The what code tells which request answered.
        switch (what) {
            case VERTFY_CODE_WHAT: {
                BaseResultBean bean = response.get();
                if (bean.getCode() == 0) {
                    SecreteBean[] secretes = JSON.parseObject(bean.getData(), SecreteBean[].class);
                    // Only the first element of the returned array is used; a null id or password
                    // is stored as "".
                    SharedPreferencesManager.getInstance().setId(secretes[0].getId() == null ? "" : secretes[0].getId());
                    SharedPreferencesManager.getInstance().setSecrete(secretes[0].getPassword() == null ? "" : secretes[0].getPassword());
                }
                break;
            }
            case LOGIN_WHAT: {
                BaseResultBean loginBean = response.get();
                // On a non-zero code this branch does nothing, so the screen stays open.
                if (loginBean.getCode() == 0) {
                    showToastInThread(loginBean.getInfo());
                    SecreteBean[] secretes = JSON.parseObject(loginBean.getData(), SecreteBean[].class);

                    // The user name is taken from the phone field as it reads when the reply
                    // arrives.
                    SharedPreferencesManager.getInstance().setUserName(et_in_changeNumberActivity_of_phoneNumber.getText().toString().trim());
                    SharedPreferencesManager.getInstance().setSecrete(secretes[0].getPassword() == null ? "" : secretes[0].getPassword());
                    SharedPreferencesManager.getInstance().setLogin(true);
                    finish();
                }
                break;
            }
        }
    }

    /**
     * 验证验证码
     */
    private void verifyVerificationCode() {
        // Sends the phone and code fields; a reply with code 0 stores the id and password in the
        // VERTFY_CODE_WHAT branch.
        Request<BaseResultBean> request = new BaseJsonRequest(URL.URL_GET_VERIFY_VERIFICATION_CODE);
        request.add("phone", et_in_changeNumberActivity_of_phoneNumber.getText().toString().trim());
        request.add("code", et_in_changeNumberActivity_of_verificationCode.getText().toString().trim());
        CallServer.getRequestInstance().add(this, VERTFY_CODE_WHAT, request, this, false, true);
    }

    /**
     * 修改手机号码
     */
    private void updatePhone() {
        loginRequest = new BaseJsonRequest(URL.URL_GET_UPDATE_PHONE);
        loginRequest.add("user", SharedPreferencesManager.getInstance().getId());
        loginRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        loginRequest.add("phone", et_in_changeNumberActivity_of_phoneNumber.getText().toString().trim());
        loginRequest.add("code", et_in_changeNumberActivity_of_verificationCode.getText().toString().trim());
        // The reply is handled in the LOGIN_WHAT branch of onSucceed.
        CallServer.getRequestInstance().add(this, LOGIN_WHAT, loginRequest, this, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginRequest != null) {
            loginRequest.cancel(true);
        }
        // Removes every registered SMSSDK handler, not only the one added by this screen.
        SMSSDK.unregisterAllEventHandler();
    }
}
