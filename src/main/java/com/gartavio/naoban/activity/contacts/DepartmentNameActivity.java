/*
 * Shows a title bar with a title and a confirm button, both labelled from string resources; each
 * of the two title-bar buttons just closes the screen.
 */
package com.gartavio.naoban.activity.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.R;

/**
 * Extends plain Activity and serves as its own click listener for the two title-bar buttons.
 */
public class DepartmentNameActivity extends Activity implements View.OnClickListener{

    private Button btn_in_departmentNameActivity_of_cancel, btn_in_departmentNameActivity_of_create;
    private TextView tv_in_departmentNameActivity_of_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_name);
        findView();
        initEvent();

    }

    private void findView() {
        btn_in_departmentNameActivity_of_cancel =
                findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_departmentNameActivity_of_create =
                findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_departmentNameActivity_of_title =
                findViewById(R.id.tv_in_normalTitle_of_title);
    }

    private void initEvent() {
        tv_in_departmentNameActivity_of_title.setText(R.string.department_NameActivity_title);
        btn_in_departmentNameActivity_of_create.setText(R.string.department_NameActivity_title_ok);
        btn_in_departmentNameActivity_of_cancel.setOnClickListener(this);
        // The right button of the shared title bar is made visible here as the confirm button.
        btn_in_departmentNameActivity_of_create.setVisibility(View.VISIBLE);
        btn_in_departmentNameActivity_of_create.setOnClickListener(this);
    }

    /**
     * Neither button calls setResult, so a caller that started this screen for a result gets
     * RESULT_CANCELED whichever one is pressed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn: {
                finish();
            }
            break;
            case R.id.btn_in_normalTitle_of_rightBtn: {
                finish();
            }
            break;
            default:
                break;
        }
    }
}
