/*
 * Signs a user in by phone number through two server requests and then a chat-service login. The
 * user first asks SMSSDK to text a code. Pressing login validates the number and posts phone and
 * code to the verification endpoint, whose reply supplies an id and password that are stored and
 * then posted to the login endpoint. Both replies arrive in onSucceed, routed by the what
 * constants. A successful login reply starts the EMClient login, whose success callback saves the
 * profile through setData and opens MainActivity. The secrets field carries the verification reply
 * into the login branch, so that branch depends on verification having succeeded first.
 */
package com.gartavio.naoban.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.SecreteBean;
import com.gartavio.naoban.bean.UserInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.DateUtils;
import com.gartavio.naoban.utils.common.PartternUtil;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.common.ToastManager;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.security.MessageDigest;
import java.util.Calendar;

public class LoginActivity extends BaseActivity {
    /**
     * Country code sent with every SMSSDK code request.
     */
    private static  String country = "86";
    private TextView tv_in_loginActivity_of_title;
    private Button btn_in_loginActivity_of_back,btn_in_loginActivity_of_rightBtn;
    private Button btn_in_loginActivity_getVerifyCode;
    private EditText et_in_loginActivity_of_phoneNumber,et_in_loginActivity_of_verificationCode;
    private Button btn_in_loginActivity_of_login;
    /**
     * CallServer hands these identifiers back as what in onSucceed, where each selects a branch,
     * so they must stay distinct.
     */
    private static final int VERTFY_CODE_WHAT=0;
    private static final int LOGIN_WHAT=1;
    /**
     * Kept in a field so onDestroy can cancel a login request still in flight; the verification
     * request is not kept.
     */
    private RestRequest<BaseResultBean> loginRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // initView must run first, because initData writes into the title view that initView looks
        // up.
        initView();
        initData();
    }
    private void initData() {
        tv_in_loginActivity_of_title.setText(R.string.login);
    }
    private void initView() {
        tv_in_loginActivity_of_title=findViewById(R.id.tv_in_normalTitle_of_title);
        btn_in_loginActivity_of_back = findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_loginActivity_of_rightBtn = findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        btn_in_loginActivity_getVerifyCode=findViewById(R.id.btn_in_loginActivity_getVerifyCode);
        et_in_loginActivity_of_phoneNumber=findViewById(R.id.et_in_loginActivity_of_phoneNumber);
        et_in_loginActivity_of_verificationCode=findViewById(R.id.et_in_loginActivity_of_verificationCode);
        btn_in_loginActivity_of_login = findViewById(R.id.btn_in_loginActivity_of_login);
        // Both side buttons of the shared title bar are hidden, leaving only the title on this
        // screen.
        btn_in_loginActivity_of_back.setVisibility(View.GONE);
        btn_in_loginActivity_of_rightBtn.setVisibility(View.GONE);
        btn_in_loginActivity_getVerifyCode.setOnClickListener(this);
        btn_in_loginActivity_of_login.setOnClickListener(this);
        // Registers the SMSSDK callback once per activity; onDestroy removes every handler again.
        registerSSDK();
    }
    /**
     * Returns the lowercase hex MD5 of sSecret, two characters per byte, so the result is always
     * 32 characters long.
     */
    public static String getMd5(String sSecret) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // getBytes with no argument encodes with the platform default charset, so non-ASCII input
        // can hash differently on other platforms.
        byte[] bytes = md.digest(sSecret.getBytes());
        StringBuilder sb = new StringBuilder(40);
        for (byte x : bytes) {
            // x & 0xff maps a signed byte to 0–255, so -1 prints "ff" rather than "ffffffff". A
            // zero high nibble means toHexString returns one digit, so "0" is prepended: 0x0a
            // gives "0a", not "a".
            if ((x & 0xff) >> 4 == 0) {
                sb.append("0").append(Integer.toHexString(x & 0xff));
            } else {
                sb.append(Integer.toHexString(x & 0xff));
            }
        }
        return sb.toString();
    }
    @Override
    public void onClick(View v) {
        // Both buttons validate only the phone number. isPhoneNumber shows its own toast on
        // failure, so nothing else is needed here.
        switch (v.getId()){
            case R.id.btn_in_loginActivity_getVerifyCode:
                if (isPhoneNumber(et_in_loginActivity_of_phoneNumber.getText().toString().trim())) {
                    // The outcome arrives later in afterEvent of the handler registered in
                    // registerSSDK.
                    SMSSDK.getVerificationCode(country, et_in_loginActivity_of_phoneNumber.getText().toString().trim());
                }
                break;
            case R.id.btn_in_loginActivity_of_login:
                if (isPhoneNumber(et_in_loginActivity_of_phoneNumber.getText().toString().trim())) {
                    // The code text is sent unchecked, even when it is empty; the server decides
                    // whether it matches.
                    verifyVerificatonCode(et_in_loginActivity_of_phoneNumber.getText().toString().trim(), et_in_loginActivity_of_verificationCode.getText().toString().trim());
                }
                break;
            default:
                break;
        }
    }

    /**
     * The reply comes back to onSucceed as VERTFY_CODE_WHAT, which then chains the login request.
     */
    private void verifyVerificatonCode(String phone, String code) {
        Request<BaseResultBean> request = new BaseJsonRequest(URL.URL_GET_VERIFY_VERIFICATION_CODE);
        request.add("phone", phone);
        request.add("code", code);
        CallServer.getRequestInstance().add(this, VERTFY_CODE_WHAT, request, this, false, true);
    }

    private void registerSSDK() {
        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
        // Any UI work done here goes through runOnUiThread or showToastInThread, so the EditText
        // reads and toasts happen on the main thread.
        EventHandler eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                if (result == SMSSDK.RESULT_COMPLETE) {
                    // A successful code submission runs the same server verification as the login
                    // button, using both fields read again at that moment.
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        Logger.e("提交验证码成功");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                verifyVerificatonCode(et_in_loginActivity_of_phoneNumber.getText().toString().trim(), et_in_loginActivity_of_verificationCode.getText().toString().trim());
                            }
                        });

                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        showToastInThread("获取验证码成功");
                    } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                        //返回支持发送验证码的国家列表
                        Logger.e(data.toString());
                    }
                } else {
                    // On failure data is cast to a Throwable whose message may be JSON. For the
                    // message {"detail":"x"} the toast shows "x". A message that is not JSON, or
                    // has no detail, is shown as it stands.
                    Throwable throwable = (Throwable) data;
                    String errorStr = throwable.getMessage();
                    JSONObject errorJson;
                    try {
                        errorJson = JSON.parseObject(errorStr);
                    } catch (JSONException e) {
                        errorJson = null;
                    }
                    showToastInThread(errorJson == null || errorJson.get("detail") == null ? errorStr : errorJson.get("detail").toString());
                }
            }
        };
        SMSSDK.registerEventHandler(eh); //注册短信回调
    }

    /**
     * Returns true only for a non-empty number of at least 11 characters that also passes
     * PartternUtil.isMobilePone. "1380013" has 7 characters, so it gets the too-short toast and
     * false.
     */
    private boolean isPhoneNumber(String phoneNumber) {
        boolean flag = false;
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastManager.getInstance(BaseApplication.getInstance()).show(R.string.phoneNumber_is_null);
        } else if (phoneNumber.length() < 11) {
            ToastManager.getInstance(BaseApplication.getInstance()).show(R.string.phoneNumber_is_short);
        } else {
            if (PartternUtil.isMobilePone(phoneNumber)) {
                flag = true;
            } else {
                ToastManager.getInstance(BaseApplication.getInstance()).show(R.string.phoneNumber_is_wrong);
            }

        }
        return flag;
    }

    /**
     * Filled by the verification reply and read later by the LOGIN_WHAT branch for the chat
     * password; null until that reply has arrived.
     */
    SecreteBean[] secrets;
    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);

        switch (what){
            case VERTFY_CODE_WHAT:
                BaseResultBean bean = response.get();
                // Only code 0 continues; any other code leaves the screen unchanged without a
                // message.
                if (bean.getCode()==0){
                    showToastInThread(bean.getInfo());
                      // The data is parsed as an array and only its first element is used. Null id
                      // or password is stored as "", but login receives the raw values.
                      secrets = JSON.parseObject(bean.getData(), SecreteBean[].class);
                    SharedPreferencesManager.getInstance().setId(secrets[0].getId() == null ? "" : secrets[0].getId());
                    SharedPreferencesManager.getInstance().setSecrete(secrets[0].getPassword() == null ? "" : secrets[0].getPassword());
                       // Chains the second step: the id and password just received are posted to
                       // the login endpoint.
                       login(secrets[0].getId(),secrets[0].getPassword());
                }
                break;
            case LOGIN_WHAT:
                // A failed login reply stops here silently, before the wait dialog is shown.
                if (response.get().getCode() != 0) break;
                showWaitDialog();
                // The chat login uses the typed phone number as the user name, not the stored id,
                // together with the password from the verification reply.
                EMClient.getInstance().login(et_in_loginActivity_of_phoneNumber.getText().toString().trim(),secrets[0].getPassword(),new EMCallBack() {//回调
                    @Override
                    public void onSuccess() {
                        EMClient.getInstance().groupManager().loadAllGroups();
                        EMClient.getInstance().chatManager().loadAllConversations();
                        Logger.e("IM登录成功");
                        // Both callbacks dismiss the dialog shown just before the login call, so
                        // it never stays open.
                        mWaitDialog.dismiss();
                        // setData parses the same login reply again for the profile fields.
                        setData(response);


                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }

                    @Override
                    public void onError(int code, String message) {
                        Logger.e("IM登录失败" + message);
                        mWaitDialog.dismiss();
                        showToastInThread("IM登录失败：" + message);
                    }
                });
                break;
        }
    }
    private void login(String id, String password) {
        loginRequest =new BaseJsonRequest(URL.URL_GET_LOGIN);
        loginRequest.add("user", id);
        loginRequest.add("password", password);
        CallServer.getRequestInstance().add(this, LOGIN_WHAT, loginRequest, this, false, true);

    }

    /**
     * Parses the login data as a UserInfoBean array and uses the first entry. A non-empty status
     * other than "enable" only shows a toast and keeps the user here. An empty status passes
     * through.
     */
    private void setData(Response<BaseResultBean> response) {
        BaseResultBean result = response.get();
        if (result.getCode() == 0) {
            showToastInThread(result.getInfo());
            UserInfoBean[]strs = JSON.parseObject(result.getData(), UserInfoBean[].class);
            if (!TextUtils.isEmpty(strs[0].getStatus())&&!strs[0].getStatus().equals("enable")){
                Toast.show("您的账号已被禁用，请与客服人员联系！");
            }else {
                // With no viptime, expiry is enjoytime plus three months. Calendar.add clamps the
                // day, so a start on the 31st that lands in a 30-day month ends on the 30th.
                if (TextUtils.isEmpty(strs[0].getViptime())){
                    String dataStr = strs[0].getEnjoytime();

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(DateUtils.stringToDate(dataStr, "yyyy-MM-dd HH:mm:ss"));
                    calendar.add(Calendar.MONTH, +3);//三个月到期的时间
                    // Written back in the same pattern that was parsed, so readers can use one
                    // format for both cases.
                    SharedPreferencesManager.getInstance().setVIPTime(DateUtils.dateToStr(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"));
                } else {
                    SharedPreferencesManager.getInstance().setVIPTime(strs[0].getViptime());
                }

                SharedPreferencesManager.getInstance().setVIPAdrr(TextUtils.isEmpty(strs[0].getVipaddr()) ? "" : strs[0].getVipaddr());

                SharedPreferencesManager.getInstance().setVIPTitle(TextUtils.isEmpty(strs[0].getViptitle()) ? "" : strs[0].getViptitle());
                SharedPreferencesManager.getInstance().setUserName(TextUtils.isEmpty(strs[0].getUsername()) ? "" : strs[0].getUsername());
                SharedPreferencesManager.getInstance().setLevel(strs[0].getLevel() == null ? "" : strs[0].getLevel());
                SharedPreferencesManager.getInstance().setPortrait(strs[0].getPortrait() == null ? "" : strs[0].getPortrait());
                // The login flag is set only after every profile field has been written.
                SharedPreferencesManager.getInstance().setLogin(true);
                Intent intent = new Intent(new Intent(getApplicationContext(), MainActivity.class));
                // finish() takes this screen off the back stack, so Back from MainActivity does
                // not return to login.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending login reply so it cannot reach this destroyed activity.
        // unregisterAllEventHandler also drops handlers registered by any other screen.
        if (loginRequest!=null){
            loginRequest.cancel(true);
        }
        SMSSDK.unregisterAllEventHandler();
    }

}
