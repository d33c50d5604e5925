/*
 * Shows a static screen with the title "版本信息" and a line built from the current_version string
 * followed by CommonUtils.getAppName(this); the back button finishes it.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.utils.common.CommonUtils;

/**
 * 显示信息界面
 * 版本信息
 */

public class VersionInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tv_in_versionInfoActivity_of_title;
    private TextView tv_in_versionInfoActivity_of_content;
    private Button btn_in_versionInfoActivity_of_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_info);

        btn_in_versionInfoActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_versionInfoActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        TextView tv_in_versionInfoActivity_of_version = (TextView)findViewById(R.id.tv_in_versionInfoActivity_of_version);

        String appName = CommonUtils.getAppName(this);
        // The resource text is joined directly to the returned name, with no separator added here.
        tv_in_versionInfoActivity_of_version.setText(getResources().getText(R.string.current_version) + appName);

        tv_in_versionInfoActivity_of_title.setText("版本信息");
        btn_in_versionInfoActivity_of_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's left button is handled, and any other id does nothing.
        switch (v.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }
}
