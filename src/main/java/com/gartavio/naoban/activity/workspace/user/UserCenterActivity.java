/*
 * Personal-center screen that loads the signed-in user's profile from the server, shows the name,
 * work-ticket counts and portrait, and stores VIP and name data in SharedPreferencesManager.
 * onCreate wires the menu rows and starts queryUserCenterInfo. onSucceed parses the reply into
 * userInfoBean, which then feeds updateUi, the VIP screen extras and the launch of
 * UserInfoActivity. Edits returned from UserInfoActivity are merged into the same bean in
 * onActivityResult and redrawn. onDestroy cancels the query if it is still held.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.workspace.ShowInfoActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.UserInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.CircleImageLoader;
import com.gartavio.naoban.utils.common.DateUtils;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.util.Calendar;

/**
 * 个人中心
 */
public class UserCenterActivity extends BaseActivity {
    private Button btn_in_userCenterActivity_of_back;

    private TextView tv_in_userCenterActivity_of_title;
    private LinearLayout ll_in_userCenterActivity_of_userInfo;
    private LinearLayout ll_in_userCenterActivity_of_help;
    private LinearLayout ll_in_userCenterActivity_of_aboutUs;
    private LinearLayout ll_in_userCenterActivity_of_vip;
    private LinearLayout ll_in_userCenterActivity_of_setting;
    private TextView tv_in_userCenterActivity_of_userName;
    private TextView tv_in_userCenterActivity_of_total_workTicket;
    private TextView tv_in_userCenterActivity_of_year_workTicket;
    private TextView tv_in_userCenterActivity_of_month_workTicket;
    private ImageView iv_in_userCenterActivity_of_userPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        btn_in_userCenterActivity_of_back = (Button)findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_userCenterActivity_of_title = (TextView)findViewById(R.id.tv_in_normalTitle_of_title);
        ll_in_userCenterActivity_of_userInfo = (LinearLayout)findViewById(R.id.ll_in_userCenterActivity_of_userInfo);
        ll_in_userCenterActivity_of_help = (LinearLayout)findViewById(R.id.ll_in_userCenterActivity_of_help);
        ll_in_userCenterActivity_of_aboutUs = (LinearLayout)findViewById(R.id.ll_in_userCenterActivity_of_aboutUs);
        ll_in_userCenterActivity_of_vip = (LinearLayout)findViewById(R.id.ll_in_userCenterActivity_of_vip);
        ll_in_userCenterActivity_of_setting = (LinearLayout)findViewById(R.id.ll_in_userCenterActivity_of_setting);
        iv_in_userCenterActivity_of_userPhoto = (ImageView)findViewById(R.id.iv_in_userCenterActivity_of_userPhoto);
        tv_in_userCenterActivity_of_userName = (TextView)findViewById(R.id.tv_in_userCenterActivity_of_userName);
        tv_in_userCenterActivity_of_total_workTicket = (TextView)findViewById(R.id.tv_in_userCenterActivity_of_total_workTicket);
        tv_in_userCenterActivity_of_year_workTicket = (TextView)findViewById(R.id.tv_in_userCenterActivity_of_year_workTicket);
        tv_in_userCenterActivity_of_month_workTicket = (TextView)findViewById(R.id.tv_in_userCenterActivity_of_month_workTicket);
        // The title bar text is set here because the bar is shared by several screens.
        tv_in_userCenterActivity_of_title.setText("个人中心");
        findViewById(R.id.ll_in_userCenterActivity_of_scan).setOnClickListener(this);
        btn_in_userCenterActivity_of_back.setOnClickListener(this);
        ll_in_userCenterActivity_of_userInfo.setOnClickListener(this);
        ll_in_userCenterActivity_of_help.setOnClickListener(this);
        ll_in_userCenterActivity_of_aboutUs.setOnClickListener(this);
        ll_in_userCenterActivity_of_vip.setOnClickListener(this);
        ll_in_userCenterActivity_of_setting.setOnClickListener(this);
        // The query is sent on each creation. Until it answers, userInfoBean is null, so rows
        // opened before then launch their screens without the bean or VIP extras.
        queryUserCenterInfo();
    }

    /**
     * Request code for UserInfoActivity, checked in onActivityResult before edits are merged.
     */
    private static final int USER_INFO_REQUEST_CODE = 0x1;
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_in_userCenterActivity_of_userInfo:
                // 到个人信息
                Intent intent = new Intent(this,UserInfoActivity.class);
                // The bean is attached only once loaded. Before that, UserInfoActivity starts with
                // no userInfoBean extra.
                if (userInfoBean != null){
                    intent.putExtra("userInfoBean",userInfoBean);
                }
                startActivityForResult(intent,USER_INFO_REQUEST_CODE);
                break;
            case R.id.ll_in_userCenterActivity_of_vip:
                // 到会员
                toVIPActivity();
                break;
            case R.id.ll_in_userCenterActivity_of_help:
                // 到帮助与反馈
                startActivity(new Intent(this,HelpAndFeedbackActivity.class));
                break;
            case R.id.ll_in_userCenterActivity_of_aboutUs:
                // 到关于我们
                toShowInfoActivity("关于我们");
                break;
            case R.id.ll_in_userCenterActivity_of_scan:
                // 到我们的扫一扫
                toCommonScanActivity();
                break;
            case R.id.ll_in_userCenterActivity_of_setting:
                // 到设置
                startActivity(new Intent(this,SettingActivity.class));
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }

    private void toVIPActivity() {
        Intent intent = new Intent(this,VIPIExpiryActivity.class);
        if (userInfoBean != null){
            // Null or empty VIP fields are sent as empty strings, so the VIP screen always gets a
            // non-null string when the bean is loaded.
            intent.putExtra("VIPAddr",TextUtils.isEmpty(userInfoBean.getVipaddr())?"":userInfoBean.getVipaddr());
            intent.putExtra("VIPTitle",TextUtils.isEmpty(userInfoBean.getViptitle())?"":userInfoBean.getViptitle());
        }
        startActivity(intent);
    }

    private void toCommonScanActivity() {
        Intent intent = new Intent(this,CommonScanActivity.class);
        // The scan mode value 768 is passed on unchanged for CommonScanActivity to read.
        intent.putExtra("ScanMode",768);
        startActivity(intent);
    }

    private void toShowInfoActivity(String title) {
        Intent intent = new Intent(this, ShowInfoActivity.class);
        intent.putExtra("showInfoActivityTitle",title);
        startActivity(intent);
    }

    /**
     * Tag for the profile query. The request is kept in a field so onDestroy can cancel it.
     */
    private static final int QUERY_USER_CENTER_INFO = 0;
    private RestRequest<BaseResultBean> request;

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        BaseResultBean bean = response.get();
        int code = bean.getCode();
        if (code == 0){
            // The reply data is a JSON array of users, and only the first element is used for
            // display and storage.
            UserInfoBean[] userInfos = JSON.parseObject(bean.getData(), UserInfoBean[].class);
            userInfoBean = userInfos[0];
            updateUi(userInfoBean);

            // With no viptime, the VIP expiry is stored as enjoytime plus three months. For
            // example, the 15th of month 1 gives the 15th of month 4. Calendar clamps a day past
            // the target month's length to that month's last day. Both strings use the yyyy-MM-dd
            // HH:mm:ss pattern.
            if (TextUtils.isEmpty(userInfos[0].getViptime())){
                String dataStr = userInfos[0].getEnjoytime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateUtils.stringToDate(dataStr,"yyyy-MM-dd HH:mm:ss"));
                calendar.add(Calendar.MONTH, 3);
                SharedPreferencesManager.getInstance().setVIPTime(DateUtils.dateToStr(calendar.getTime(),"yyyy-MM-dd HH:mm:ss"));
            }else {
                SharedPreferencesManager.getInstance().setVIPTime(userInfos[0].getViptime());
            }
            // Stored for other screens. Null or empty VIP address, VIP title and user name become
            // empty strings, a null portrait becomes an empty string, and realname is stored as it
            // came.
            SharedPreferencesManager.getInstance().setVIPAdrr(TextUtils.isEmpty(userInfoBean.getVipaddr())?"":userInfoBean.getVipaddr());
            SharedPreferencesManager.getInstance().setVIPTitle(TextUtils.isEmpty(userInfoBean.getViptitle())?"":userInfoBean.getViptitle());
            SharedPreferencesManager.getInstance().setUserName(TextUtils.isEmpty(userInfoBean.getUsername())?"":userInfoBean.getUsername());
            SharedPreferencesManager.getInstance().setRealName(userInfos[0].getRealname());
            SharedPreferencesManager.getInstance().setPortrait(userInfos[0].getPortrait()==null?"":userInfos[0].getPortrait());
            // Logs the name of the thread that delivered the reply, at error level.
            Logger.e(Thread.currentThread().getName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to USER_INFO_REQUEST_CODE is handled. Each field is copied only
        // if its extra is present, and "intro" fills intro. Until the bean is loaded there is
        // nothing to copy into.
        switch (resultCode){
            case RESULT_OK:
                switch (requestCode){
                    case USER_INFO_REQUEST_CODE:
                        if (userInfoBean == null){
                            break;
                        }
                        if (data.hasExtra("realname")){
                            userInfoBean.setRealname(data.getStringExtra("realname"));
                        }
                        if (data.hasExtra("portrait")){
                            userInfoBean.setPortrait(data.getStringExtra("portrait"));
                        }
                        if (data.hasExtra("city")){
                            userInfoBean.setCity(data.getStringExtra("city"));
                        }
                        if (data.hasExtra("province")){
                            userInfoBean.setProvince(data.getStringExtra("province"));
                        }
                        if (data.hasExtra("intro")){
                            userInfoBean.setIntro(data.getStringExtra("intro"));
                        }
                        // Redraws with the merged values; the ticket counts keep their loaded
                        // values.
                        updateUi(userInfoBean);
                        break;
                }
                break;
        }
    }

    private UserInfoBean userInfoBean;

    /**
     * Posts the drawing through runOnUiThread, so it can be called from the network callback or
     * from onActivityResult. An empty ticket count shows as 0; for example, an empty yearticket
     * shows the year label followed by 0. A null portrait skips loading, so the current image
     * stays in place.
     */
    private void updateUi(final UserInfoBean userInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_in_userCenterActivity_of_userName.setText(userInfo.getRealname());
                tv_in_userCenterActivity_of_total_workTicket.setText("工作券总数"+(TextUtils.isEmpty(userInfo.getTotalticket())?0:userInfo.getTotalticket()));
                tv_in_userCenterActivity_of_year_workTicket.setText("本年"+(TextUtils.isEmpty(userInfo.getYearticket())?0:userInfo.getYearticket()));
                tv_in_userCenterActivity_of_month_workTicket.setText("本月"+(TextUtils.isEmpty(userInfo.getMonthticket())?0:userInfo.getMonthticket()));
                if (userInfo.getPortrait() != null){
                    CircleImageLoader.getInstance(getApplicationContext()).
                            loadCircle(iv_in_userCenterActivity_of_userPhoto,R.mipmap.icon_of_default_user_photo,userInfo.getPortrait());
                }
            }
        });
    }

    /**
     * Sends the stored user id and the getSecrete value under the QUERY_USER_CENTER_INFO tag, with
     * this activity as callback, so the reply arrives in onSucceed.
     */
    private void queryUserCenterInfo(){
        request = new BaseJsonRequest(URL.URL_GET_QUERY_USER_CENTER_INFO);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        CallServer.getRequestInstance().add(this, QUERY_USER_CENTER_INFO, request, this, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the profile query so its reply is not handled after the screen is destroyed.
        if (request != null){
            request.cancel();
        }
    }

}
