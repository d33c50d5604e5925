/*
 * Lets the user pick one of three task priority levels with three check boxes that act as a
 * single-choice group, and returns the choice to the caller. onCreate binds the views, then
 * initView reads the incoming "priority" extra and pre-checks the matching box. Every check change
 * goes through onCheckedChanged, which records the level in priorityState and calls changeChecked
 * to uncheck the previously checked box, whose view id is held in checkedId. The right title-bar
 * button returns priorityState under "priorityKey" with RESULT_OK; the left one closes with no
 * result.
 */
package com.gartavio.naoban.activity.workspace.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.BaseActivity;

public class PriorityActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
    private Button btn_in_priorityActivity_of_ok;
    private Button btn_in_priorityActivity_of_cancel;
    private TextView tv_in_priorityActivity_of_title;
    private CheckBox cb_priority_of_common;//普通
    private CheckBox cb_priority_of_urgency;//紧急
    private CheckBox cb_priority_of_super_urgent;//超级紧急

    // 优先级状态值
    private String priorityState = "";
    /**
     * 绑定布局文件
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_priority);

        // findView must run before initView, because initView dereferences every view field that
        // findView assigns.
        findView();

        initView();
    }

    /**
     * findViewById
     */
    private void findView() {
        btn_in_priorityActivity_of_cancel = findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_priorityActivity_of_ok = findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_priorityActivity_of_title = findViewById(R.id.tv_in_normalTitle_of_title);
        cb_priority_of_common = findViewById(R.id.cb_priority_of_common);
        cb_priority_of_urgency = findViewById(R.id.cb_priority_of_urgency);
        cb_priority_of_super_urgent = findViewById(R.id.cb_priority_of_super_urgent);
    }

    /**
     * 设置布局的默认状态、显示一些东西
     */
    private void initView() {
        btn_in_priorityActivity_of_ok.setText("确定");
        btn_in_priorityActivity_of_ok.setVisibility(View.VISIBLE);
        tv_in_priorityActivity_of_title.setText("选择优先级");

        // The activity handles clicks itself through its onClick override below.
        btn_in_priorityActivity_of_cancel.setOnClickListener(this);
        btn_in_priorityActivity_of_ok.setOnClickListener(this);
        // Listeners are attached before the default box is checked below, so that setChecked(true)
        // fires onCheckedChanged and sets priorityState and checkedId just as a user tap would.
        cb_priority_of_common.setOnCheckedChangeListener(this);
        cb_priority_of_urgency.setOnCheckedChangeListener(this);
        cb_priority_of_super_urgent.setOnCheckedChangeListener(this);

        // 1、获取优先级Activity传来的状态值
        if(getIntent().hasExtra("priority")) {
            // Without the extra, priorityState stays empty and the default branch below checks the
            // ordinary box.
            priorityState = getIntent().getStringExtra("priority");
        }
        // 2、默认选中的checkbox
        switch (priorityState) {
            // Example: an incoming EMERGENCY value checks the urgency box, and the listener then
            // stores EMERGENCY in priorityState and that box's id in checkedId.
            case PriorityState.ORDINARY: // 普通
                cb_priority_of_common.setChecked(true);
                break;
            case PriorityState.EMERGENCY: // 紧急
                cb_priority_of_urgency.setChecked(true);
                break;
            case PriorityState.SUPER_EMERGENCY: // 超级紧急
                cb_priority_of_super_urgent.setChecked(true);
                break;
            // Any value that matches none of the constants, including the empty string, falls back
            // to ordinary.
            default:
                cb_priority_of_common.setChecked(true);
                break;
        }

    }

    /**
     * 点击事件
     * @param v
     */
    @Override
    public void onClick(View v) {
        // The base class's onClick runs first for every click, before this id dispatch.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn: // 左上角返回
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn: // 确定
                Intent intent = new Intent();
                // checkedId is 0 only after the user has unchecked the selected box, so no box is
                // checked; priorityState then still holds the cleared box's level, and ORDINARY is
                // returned instead.
                intent.putExtra("priorityKey",checkedId == 0? PriorityState.ORDINARY : priorityState);
                setResult(RESULT_OK,intent);
                finish();
                break;
        }
    }

    /**
     * CheckBox的选中状态改变的监听方法
     * @param buttonView
     * @param isChecked
     */
    public int checkedId; //0代表没有checkbox被选中,>0代表有被选中的
    /**
     * This runs for user taps and for programmatic setChecked calls alike. A check stores the
     * box's level and hands its id to changeChecked; an uncheck only zeroes checkedId. When
     * changeChecked unchecks the old box, this method runs again with isChecked false and sets
     * checkedId to 0, and changeChecked then writes the new id over it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_priority_of_common:
                if(buttonView.isChecked()) {
                    priorityState = PriorityState.ORDINARY ; // 设置优先级状态
                    changeChecked(R.id.cb_priority_of_common);
                }else {
                    checkedId = 0;
                }
                break;
            case R.id.cb_priority_of_urgency:
                if(buttonView.isChecked()) {
                    priorityState = PriorityState.EMERGENCY; // 设置优先级状态
                    changeChecked(R.id.cb_priority_of_urgency);
                }else {
                    checkedId = 0;
                }
                break;
            case R.id.cb_priority_of_super_urgent:
                if(buttonView.isChecked()) {
                    priorityState = PriorityState.SUPER_EMERGENCY; // 设置优先级状态
                    changeChecked(R.id.cb_priority_of_super_urgent);
                }else {
                    checkedId = 0;
                }
                break;
        }
    }

    /**
     * 改变选中的checkbox（取消以前点击的，设置新点击的）
     * @param clickId
     */
    private void changeChecked(int clickId) {
        // 恢复上一个被选中的为false
        if(checkedId !=0) {
            ((CheckBox)findViewById(checkedId)).setChecked(false);
        }

        // Example: with the common box checked, tapping urgency unchecks common (re-entering the
        // listener, which sets checkedId to 0), then sets checkedId to the urgency box's id, so at
        // most one box stays checked.
        checkedId = clickId;
    }

    // 优先级常量
    public class PriorityState {
        /**
         * These values are matched against the "priority" extra in initView and sent back as
         * "priorityKey", so the caller must use the same strings.
         */
        public static final String ORDINARY = "普通"; // 普通
        public static final String EMERGENCY = "紧急"; // 紧急
        public static final String SUPER_EMERGENCY = "超级紧急"; // 超级紧急
    }
}
