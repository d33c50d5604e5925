/*
 * Shows a friend's profile as read-only text. onCreate binds the views, takes the friend id from
 * the launching intent and sends one query. When the response arrives with code 0, onSucceed keeps
 * the first user in the returned array and updateUi copies its fields into the views. finish
 * attaches resultIntent as an OK result only when resultOfBack has put something into it.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.UserInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.CircleImageLoader;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

/**
 * description：好友信息个人中心;
 */
public class FriendInfoActivity extends BaseActivity {

    /**
     * The "what" code passed to CallServer with the request, so onSucceed can tell this response
     * apart from others.
     */
    private static final int QUERY_USER_CENTER_INFO = 0x00;
    private TextView tv_in_friendInfoActivity_of_title;
    private Button btn_in_friendInfoActivity_of_back;
    private ImageView iv_in_friendInfoActivity_of_friendPhoto;
    private TextView tv_in_friendInfoActivity_of_friendName;
    private TextView tv_in_friendInfoActivity_of_phone;
    private TextView tv_in_friendInfoActivity_of_company;
    private TextView tv_in_friendInfoActivity_of_department;
    private TextView tv_in_friendInfoActivity_of_position;
    private TextView tv_in_friendInfoActivity_of_city;
    private TextView tv_in_friendInfoActivity_of_province;
    private TextView tv_in_friendInfoActivity_of_description;
    public static final int DO_CAMERA_REQUEST = 100;
    public static final int OPEN_SYS_ALBUMS_REQUEST = 101;
    public static final int SYS_CROP_REQUEST = 102;
    /**
     * Created lazily by resultOfBack. While it stays null, finish sets no result, so the caller
     * gets Android's default cancelled result.
     */
    private Intent resultIntent;//返回时带回的参数
    /**
     * Stays null if the launching intent has no "friendId" extra, and that null is still what
     * queryUserCenterInfo adds as "other_user".
     */
    private String friendId;
    private RestRequest<BaseResultBean> request;
    private UserInfoBean friendInfoBean;
    private String friendPhotoPath;//好友头像路径

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_info);
        tv_in_friendInfoActivity_of_title = (TextView) findViewById(R.id
                .tv_in_normalTitle_of_title);
        btn_in_friendInfoActivity_of_back = (Button) findViewById(R.id
                .btn_in_normalTitle_of_leftBtn);
        iv_in_friendInfoActivity_of_friendPhoto = (ImageView) findViewById(R
                .id.iv_in_friendInfoActivity_of_friendPhoto);
        tv_in_friendInfoActivity_of_friendName = (TextView) findViewById(R.id
                .tv_in_friendInfoActivity_of_friendName);
        tv_in_friendInfoActivity_of_city = (TextView) findViewById(R.id
                .tv_in_friendInfoActivity_of_city);
        tv_in_friendInfoActivity_of_province = (TextView) findViewById(R.id
                .tv_in_friendInfoActivity_of_province);
        tv_in_friendInfoActivity_of_phone = (TextView) findViewById(R.id
                .tv_in_friendInfoActivity_of_phone);
        tv_in_friendInfoActivity_of_company = (TextView) findViewById(R.id
                .tv_in_friendInfoActivity_of_company);
        tv_in_friendInfoActivity_of_department = (TextView) findViewById(R.id
                .tv_in_friendInfoActivity_of_department);
        tv_in_friendInfoActivity_of_position = (TextView) findViewById(R.id
                .tv_in_friendInfoActivity_of_position);
        tv_in_friendInfoActivity_of_description = (TextView) findViewById(R.id
                .tv_in_friendInfoActivity_of_description);
        // onClick only acts on the back button id. Taps on the rows registered below reach the
        // switch and match no case.
        tv_in_friendInfoActivity_of_title.setText("个人信息");
        btn_in_friendInfoActivity_of_back.setOnClickListener(this);
        findViewById(R.id.ll_in_friendInfoActivity_of_friendInfo)
                .setOnClickListener(this);
        findViewById(R.id.ll_in_friendInfoActivity_of_name)
                .setOnClickListener(this);
        findViewById(R.id.ll_in_friendInfoActivity_of_province)
                .setOnClickListener(this);
        findViewById(R.id.ll_in_friendInfoActivity_of_city)
                .setOnClickListener(this);
        findViewById(R.id.ll_in_friendInfoActivity_of_friendDescription)
                .setOnClickListener(this);
        //获取到 对方的好友用户名
        if (getIntent().hasExtra("friendId")) {
            friendId = getIntent().getStringExtra("friendId");
        }
        //向服务器请求数据
        queryUserCenterInfo();
    }

    /**
     * Needs friendInfoBean to be set, which onSucceed does just before calling this. The portrait
     * is loaded as a circle, with the default user icon resource passed in with the portrait
     * value.
     */
    private void updateUi() {
        CircleImageLoader.getInstance(getApplicationContext()).loadCircle
                (iv_in_friendInfoActivity_of_friendPhoto, R.mipmap
                        .icon_of_default_user_photo, friendInfoBean
                        .getPortrait());
        tv_in_friendInfoActivity_of_friendName.setText(friendInfoBean
                .getRealname());
        // The phone row shows the bean's username field.
        tv_in_friendInfoActivity_of_phone.setText(friendInfoBean.getUsername
                ());
        tv_in_friendInfoActivity_of_company.setText(friendInfoBean.getCompany
                ());
        tv_in_friendInfoActivity_of_department.setText(friendInfoBean
                .getDepartment());
        tv_in_friendInfoActivity_of_position.setText(friendInfoBean
                .getAppointment());
        tv_in_friendInfoActivity_of_description.setText(friendInfoBean
                .getIntro());
        tv_in_friendInfoActivity_of_city.setText(friendInfoBean.getCity());
        tv_in_friendInfoActivity_of_province.setText(friendInfoBean
                .getProvince());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 接收子Activity传回的数据
     *
     * @param resultKey key
     * @param info      value
     */
    private void resultOfBack(String resultKey, String info) {
        // A null or empty key is ignored and no Intent is created. Repeating a key overwrites the
        // earlier value: ("name","a") then ("name","b") leaves "b".
        if (!TextUtils.isEmpty(resultKey)) {
            if (resultIntent == null) {
                resultIntent = new Intent();
            }
            resultIntent.putExtra(resultKey, info);
        }
    }

    @Override
    public void finish() {
        if (resultIntent != null) {
            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        // The base class handles the response first, and then the request code is checked here.
        super.onSucceed(what, response);
        //这里监测err_code
        switch (what) {

            case QUERY_USER_CENTER_INFO:
                // Only code 0 is handled. Any other code leaves the screen with its layout
                // defaults.
                switch (response.get().getCode()) {
                    // The data is parsed as a JSON array of users and only the first element is
                    // kept; an empty array leaves the screen as it is.
                    case 0:
                        //如果成功
                        UserInfoBean[] users = JSON.parseObject(response.get()
                                .getData(), UserInfoBean[].class);
                        if (users.length > 0) {
                            friendInfoBean = users[0];
                            updateUi();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * 发送请求获取用户信息
     */
    private void queryUserCenterInfo() {
        // Sends the current user's id and secret from SharedPreferencesManager together with the
        // friend id. Passing this as the listener and QUERY_USER_CENTER_INFO as the code sends the
        // reply back to onSucceed.
        request = new BaseJsonRequest(URL.URL_GET_QUERY_FRIEND_INFO);
        request.add("user", SharedPreferencesManager.getInstance()
                .getId());
        request.add("password", SharedPreferencesManager.getInstance()
                .getSecrete());
        request.add("other_user", friendId);
        CallServer.getRequestInstance().add(this, QUERY_USER_CENTER_INFO,
                request, this, false, true);
    }

}
