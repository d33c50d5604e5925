/*
 * Lets the user choose white or black as a widget text color and save it through
 * SharedPreferencesManager. initEvent preselects a radio button from the stored color, and
 * onCheckedChanged turns each selection into a resolved color int held in textColot. The right
 * title button stores that value, sends a broadcast with a fixed action string so receivers can
 * refresh, and closes the screen. The left button closes without storing anything.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

public class DesktopActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private Button btn_in_desktopActivity_of_cancel;
    private Button btn_in_desktopActivity_of_setting;
    private TextView tv_in_desktopActivity_of_title;
    private RadioGroup rg_desktop_setting;
    private RadioButton rb_desktop_white;
    private RadioButton rb_desktop_black;
    /**
     * Resolved color int of the current radio selection. Only onCheckedChanged writes it and only
     * the save branch of onClick reads it.
     */
    private int textColot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desktop);
        findView();
        initEvent();
    }

    private void findView() {
        btn_in_desktopActivity_of_cancel = (Button) findViewById(R.id
                .btn_in_normalTitle_of_leftBtn);
        btn_in_desktopActivity_of_setting = (Button) findViewById(R.id
                .btn_in_normalTitle_of_rightBtn);
        tv_in_desktopActivity_of_title = (TextView) findViewById(R.id
                .tv_in_normalTitle_of_title);
        rg_desktop_setting = (RadioGroup) findViewById(R.id.rg_desktop_setting);
        rb_desktop_white = (RadioButton) findViewById(R.id.rb_desktop_white);
        rb_desktop_black = (RadioButton) findViewById(R.id.rb_desktop_black);

    }

    private void initEvent() {
        tv_in_desktopActivity_of_title.setText(R
                .string.desktop_title);
        btn_in_desktopActivity_of_setting.setText(R
                .string.desktop_setting);
        btn_in_desktopActivity_of_setting.setVisibility(View.VISIBLE);

        btn_in_desktopActivity_of_setting
                .setOnClickListener(this);
        btn_in_desktopActivity_of_cancel.setOnClickListener
                (this);
        // The listener is registered before check() is called, so the initial preselection also
        // runs onCheckedChanged and fills textColot. If the order were reversed, saving without
        // touching the radios would store 0 instead of the shown color.
        rg_desktop_setting.setOnCheckedChangeListener(this);
        // The stored value is compared with the resolved black resource. Any other value,
        // including whatever the manager returns before a color was ever saved, preselects white.
        if(SharedPreferencesManager.getInstance().getWidgetTextColor()==getResources().getColor(R.color.black)){
            rg_desktop_setting.check(R.id.rb_desktop_black);
        }else{
            rg_desktop_setting.check(R.id.rb_desktop_white);
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // There is no default branch, so an unknown id leaves textColot at its previous value.
        switch (checkedId) {
            case R.id.rb_desktop_white:
                textColot=getResources().getColor(R.color.white);
                break;
            case R.id.rb_desktop_black:
                textColot=getResources().getColor(R.color.black);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            // The color is stored before the broadcast is sent, and then the screen closes.
            case R.id.btn_in_normalTitle_of_rightBtn:
                //保存设置并保存成默认主题
                SharedPreferencesManager.getInstance().setWidgetTextColor(textColot);
                //发送广播更新桌面文字颜色
                sendBroadcast(new Intent("com.gartavio.action.widget.update_text_color"));
                Toast.show("设置成功！");
                finish();
                break;
        }
    }
}
