/*
 * Settings screen that opens the account-safety, new-message and desktop screens, and also logs
 * out or clears the image cache once a confirm dialog is accepted. onClick routes each row and
 * button. The two destructive actions go through showAlertDialog with a flag, 0 for logout and 1
 * for cache clearing, and the dialog's confirm button switches on that flag.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.utils.common.CircleImageLoader;
import com.gartavio.naoban.widget.dialog.CustomDialog;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity {

    private RelativeLayout rl_account_safe;// 账号安全
    private RelativeLayout rl_setting_msg;// 新消息提醒
    private RelativeLayout rl_setting_desktop;// 桌面
    private RelativeLayout rl_setting_clear_cache;// 清除缓存
    private Button btn_setting_back_login;// 退出登录按钮
    private Button btn_in_settingActivity_of_cancel;
    private TextView tv_in_settingActivity_of_title;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        rl_account_safe = (RelativeLayout) findViewById(R.id.rl_account_safe);
        rl_setting_msg = (RelativeLayout) findViewById(R.id.rl_setting_msg);
        rl_setting_desktop = (RelativeLayout) findViewById(R.id.rl_setting_desktop);
        rl_setting_clear_cache = (RelativeLayout) findViewById(R.id.rl_setting_clear_cache);
        btn_setting_back_login = (Button) findViewById(R.id.btn_setting_back_login);
        btn_in_settingActivity_of_cancel = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_settingActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        tv_in_settingActivity_of_title.setText(R.string.setting_title);
        btn_in_settingActivity_of_cancel.setOnClickListener(this);

        btn_setting_back_login.setOnClickListener(this);
        rl_account_safe.setOnClickListener(this);
        rl_setting_msg.setOnClickListener(this);
        rl_setting_desktop.setOnClickListener(this);
        rl_setting_clear_cache.setOnClickListener(this);
    }

    /**
     * Builds a CustomDialog with confirm and cancel buttons. Confirm runs the action picked by
     * flag, and any other flag value only closes the dialog. Both buttons dismiss the dialog
     * afterwards.
     */
    public void showAlertDialog(String msg, final int flag) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (flag) {
                    case 0:
                        // The app-level logout runs first, then the chat client is logged out
                        // through EMClient.
                        logout();
                        EMClient.getInstance().logout(true, new EMCallBack() {

                            // All three callbacks are empty, so the chat logout result is not
                            // acted on and the dialog closes without waiting for it.
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(int code, String message) {

                            }

                            @Override
                            public void onProgress(int progress, String status) {

                            }
                        });
                        break;
                    case 1:
                        // Clears the cache of the CircleImageLoader instance for this activity.
                        CircleImageLoader.getInstance(SettingActivity.this).cleanCache();
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // The base class handling runs first for every click, and then the id decides which screen
        // or dialog to open.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_account_safe:
                Intent intent = new Intent(this, ChangeNumberActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_setting_msg:
                startActivity(new Intent(this, NotifyActivity.class));
                break;
            case R.id.rl_setting_desktop:
                startActivity(new Intent(this, DesktopActivity.class));
                break;
            case R.id.rl_setting_clear_cache:
                // Flag 1 selects cache clearing. The message warns that cached data of every user
                // who logged in on this device is removed.
                showAlertDialog("此次操作将删除本机登录过的所以用户缓存数据，确定删除？", 1);
                break;
            case R.id.btn_setting_back_login:
                // Flag 0 selects logout.
                showAlertDialog("确定退出登录？", 0);
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                // The title bar's left button closes the settings screen.
                finish();
                break;
        }
    }
}
