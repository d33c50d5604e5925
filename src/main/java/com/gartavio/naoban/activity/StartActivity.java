/*
 * Runs the automatic login on the launch screen. On each resume it checks the stored login flag
 * and the chat client's cached session: if both are set it sends the saved id and secret to the
 * login endpoint, otherwise it opens the guide page and finishes. The server reply comes back
 * through onSucceed or onFailed, because this activity registers itself as the listener. On
 * success, initUserData saves the user's VIP, profile and login data to SharedPreferencesManager
 * and opens the main screen. A failure either clears the login flag or opens the login screen, and
 * onDestroy cancels a request that is still pending.
 */
package com.gartavio.naoban.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.UserInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.DateUtils;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.hyphenate.chat.EMClient;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.Calendar;

/**
 * 启动页控制器
 */

public class StartActivity extends BaseActivity {
    /**
     * Request id passed to CallServer and returned as `what` in the callbacks; only one request is
     * ever sent, so the callbacks do not check it.
     */
    private static final int LOGIN_WHAT = 0;

    /**
     * Null until login() runs; kept so that onDestroy can cancel an unfinished request.
     */
    private Request loginRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The two timestamps around super.onCreate measure how long the base class setup takes.
        Log.e("time","StartActivity  start time = " + DateUtils.getNowTime());
        super.onCreate(savedInstanceState);
        Log.e("time","StartActivity  end time = " + DateUtils.getNowTime());
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Both checks must pass: the local flag alone is not enough if the chat client has no
        // cached session, and in that case the user goes through the guide page.
        if (SharedPreferencesManager.getInstance().isLogin() &&
                EMClient.getInstance().isLoggedInBefore()) {
            // The stored id and secret are sent as the "user" and "password" parameters.
            login(SharedPreferencesManager.getInstance().getId(),SharedPreferencesManager.getInstance().getSecrete());
        } else {
            Intent intent = new Intent();
            intent.setClass(this, GuidePageActivity.class);
            startActivity(intent);
            // Finishing here keeps the back button from returning to this launch screen.
            finish();
        }
    }


    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        BaseResultBean bean = response.get();
        // Code 0 counts as success. Any other code clears the local flag, so the next resume takes
        // the guide-page branch.
        if (bean.getCode() == 0) {
            initUserData(bean);
        } else {
            // 登录失败 清除登录状态
            SharedPreferencesManager.getInstance().setLogin(false);
        }
        // Runs after either branch, so this activity is removed whether or not initUserData opened
        // the main screen.
        finish();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // The login flag is left unchanged here; only a non-zero server code clears it.
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        // 重新跳回登录界面进行登录
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        finish();
    }

    /**
     * 初始化用户数据
     */
    private void initUserData(BaseResultBean bean) {
        // 要切换到ui显示
        showToastInThread(bean.getInfo());
        // The data field is parsed as a JSON array of user records, and only element 0 is read, so
        // the array needs at least one entry.
        UserInfoBean[] strs = JSON.parseObject(bean.getData(), UserInfoBean[].class);
        // An empty status counts as enabled. Any other value except "enable" shows the notice and
        // returns without saving anything or setting the login flag.
        if (!TextUtils.isEmpty(strs[0].getStatus()) && !strs[0].getStatus().equals("enable")) {
            Toast.show("您的账号已被禁用，请与客服人员联系！");
        } else {
            // 本地持久化 用户VIP有效期
            if (TextUtils.isEmpty(strs[0].getViptime())) {
                //表示没有开通过vip
                String dataStr = strs[0].getEnjoytime();
                // With no viptime, the expiry is the enjoytime plus three calendar months.
                // Calendar clamps the day, so a 31st that lands in a 30-day month becomes the
                // 30th.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateUtils.stringToDate(dataStr, "yyyy-MM-dd HH:mm:ss"));
                calendar.add(Calendar.MONTH, 3);
                // The expiry is stored in the same "yyyy-MM-dd HH:mm:ss" format that was used to
                // parse the enjoytime.
                SharedPreferencesManager.getInstance().setVIPTime(DateUtils.dateToStr(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"));
            } else {
                //表示一个vip用户
                SharedPreferencesManager.getInstance().setVIPTime(strs[0].getViptime());
            }
            // Null or empty values are stored as "", so these preferences never hold null.
            SharedPreferencesManager.getInstance().setVIPAdrr(TextUtils.isEmpty(strs[0].getVipaddr()) ? "" : strs[0].getVipaddr());
            SharedPreferencesManager.getInstance().setVIPTitle(TextUtils.isEmpty(strs[0].getViptitle()) ? "" : strs[0].getViptitle());
            // 用户等级
            SharedPreferencesManager.getInstance().setLevel(strs[0].getLevel() == null ? "" : strs[0].getLevel());
            // 用户头像
            SharedPreferencesManager.getInstance().setPortrait(strs[0].getPortrait() == null ? "" : strs[0].getPortrait());
            // 用户名
            SharedPreferencesManager.getInstance().setUserName(TextUtils.isEmpty(strs[0].getUsername()) ? "" : strs[0].getUsername());
            // 记录用户已经登录
            SharedPreferencesManager.getInstance().setLogin(true);

            // 跳转到主界面
            Intent intent = new Intent(new Intent(getApplicationContext(), MainActivity.class));
            // NEW_TASK together with CLEAR_TASK empties the back stack, making the main screen the
            // new root.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * 登录请求
     */
    private void login(String id, String password) {
        // A new request object replaces any earlier one, so onDestroy can only cancel the latest
        // request.
        loginRequest = new BaseJsonRequest(URL.URL_GET_LOGIN);
        loginRequest.add("user", id);
        loginRequest.add("password", password);
        // This activity is both the context and the response listener, which is how onSucceed and
        // onFailed receive the reply.
        CallServer.getRequestInstance().add(this, LOGIN_WHAT, loginRequest, this, false, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 如果请求还未完成，则取消这个请求
        if (loginRequest != null) loginRequest.cancel(true);
    }
}
