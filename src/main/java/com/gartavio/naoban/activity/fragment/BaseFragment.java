package com.gartavio.naoban.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.activity.LoginActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.nohttp.HttpListener;
import com.gartavio.naoban.utils.common.Toast;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.rest.Response;

/**
 * 类描述：框架 Fragment（TaskInfoActivity 用 getFragmentManager）的父类，
 * handles replies the way BaseActivity does.
 */
public class BaseFragment extends Fragment implements View.OnClickListener, HttpListener<BaseResultBean> {

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        // As in BaseActivity: code 2 ends the session (show the server message, then log out to the
        // login screen); any other non-zero code is shown as a toast; code 0 is left to subclasses.
        if (2 == response.get().getCode()) {
            Toast.show(response.get().getInfo());
            logout();
        } else if (response.get().getCode() != 0) {
            Toast.show(response.get().getInfo());
        }
    }

    /**
     * 弹出到登录页面
     */
    public void logout() {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, LoginActivity.class);
        startActivity(intent);
        BaseApplication.getInstance().logout();
        activity.finish();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        if (exception != null && null != exception.getMessage()) {
            Logger.e(exception.getMessage());
        }
    }
}
