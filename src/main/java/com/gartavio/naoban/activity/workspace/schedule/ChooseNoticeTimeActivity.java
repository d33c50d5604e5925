/*
 * Lets the user pick one reminder lead time from three check boxes (30, 60 or 180 minutes) and
 * returns it to the caller as the "noticeTime" extra with RESULT_OK. onCheckedChanged keeps at
 * most one box checked by tracking it in checkedCb, and it updates noticeTime. The title bar's
 * right button returns the value, and the left button closes without a result. When no box is
 * checked, the value returned is "30".
 */
package com.gartavio.naoban.activity.workspace.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.utils.common.Toast;

public class ChooseNoticeTimeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Minute values returned as strings; noticeTime only ever holds one of these three.
     */
    public class PriorityState {
        public static final String THIRTY="30";
        public static final String ONE_HOUR="60";
        public static final String THREE_HOUR="180";
    }
    public static int temp=-1;
    private TextView tv_in_chooseNoticeTimeActivity_of_ten;
    private TextView tv_in_chooseNoticeTimeActivity_of_thirty;
    private TextView tv_in_chooseNoticeTimeActivity_of_five;
    private CheckBox cb_in_chooseNoticeTimeActivity_of_one_hour;
    private CheckBox cb_in_chooseNoticeTimeActivity_of_three_hour;
    private CheckBox cb_in_chooseNoticeTimeActivity_of_half_an_hour;
    private TextView tv_in_chooseNoticeTimeActivity_of_title;
    private Button btn_in_chooseNoticeTimeActivity_of_cancel;
    private Button btn_in_chooseNoticeTimeActivity_of_ok;
    /**
     * Defaults to 30 minutes, so confirming with nothing checked returns "30".
     */
    private String noticeTime=PriorityState.THIRTY;

    /**
     * The one box currently checked, or null.
     */
    private CheckBox checkedCb=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_notice_time);
        findView();
        initView();
    }

    private void findView() {
        btn_in_chooseNoticeTimeActivity_of_cancel= (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_chooseNoticeTimeActivity_of_ok= (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_chooseNoticeTimeActivity_of_title= (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        tv_in_chooseNoticeTimeActivity_of_five= (TextView) findViewById(R.id.tv_in_chooseNoticeTimeActivity_of_five);
        tv_in_chooseNoticeTimeActivity_of_ten= (TextView) findViewById(R.id.tv_in_chooseNoticeTimeActivity_of_ten);
        tv_in_chooseNoticeTimeActivity_of_thirty= (TextView) findViewById(R.id.tv_in_chooseNoticeTimeActivity_of_thirty);
        cb_in_chooseNoticeTimeActivity_of_half_an_hour= (CheckBox) findViewById(R.id.cb_in_chooseNoticeTimeActivity_of_half_an_hour);
        cb_in_chooseNoticeTimeActivity_of_one_hour= (CheckBox) findViewById(R.id.cb_in_chooseNoticeTimeActivity_of_one_hour);
        cb_in_chooseNoticeTimeActivity_of_three_hour= (CheckBox) findViewById(R.id.cb_in_chooseNoticeTimeActivity_of_three_hour);
    }

    private void initView() {
        btn_in_chooseNoticeTimeActivity_of_ok.setText("确定");
        btn_in_chooseNoticeTimeActivity_of_ok.setVisibility(View.VISIBLE);
        tv_in_chooseNoticeTimeActivity_of_title.setText("选择提醒时间");
        // Both title-bar buttons go to onClick; the three boxes go to onCheckedChanged.
        btn_in_chooseNoticeTimeActivity_of_cancel.setOnClickListener(this);
        btn_in_chooseNoticeTimeActivity_of_ok.setOnClickListener(this);
        cb_in_chooseNoticeTimeActivity_of_half_an_hour.setOnCheckedChangeListener(this);
        cb_in_chooseNoticeTimeActivity_of_one_hour.setOnCheckedChangeListener(this);
        cb_in_chooseNoticeTimeActivity_of_three_hour.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case  R.id.btn_in_normalTitle_of_leftBtn:
                // Finishes without setResult, so the caller gets no RESULT_OK and keeps its old
                // value.
                finish();
                break;
            case  R.id.btn_in_normalTitle_of_rightBtn:
                Intent intent=new Intent();
                intent.putExtra("noticeTime",noticeTime);
                setResult(RESULT_OK,intent);
                Toast.show("选择成功！");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // 只留一个勾：勾上新的就取消旧的；一个都不勾时回到默认的 30 分钟
        if (!isChecked && buttonView == checkedCb) {
            checkedCb = null;
            noticeTime = PriorityState.THIRTY;
        } else if (isChecked) {
            // Unchecking the old box re-enters this method before checkedCb is reassigned, so that
            // inner call sees the old box, clears checkedCb and resets noticeTime to "30"; the
            // outer call then stores the new box. Example: with half an hour checked, checking one
            // hour makes the inner call reset to "30", and then the switch below sets "60".
            if (checkedCb != null) {
                checkedCb.setChecked(false);
            }
            checkedCb = (CheckBox) buttonView;
        }
        // Only a checked box sets a value here; an unchecked box has already been handled above.
        switch (buttonView.getId()){
            case R.id.cb_in_chooseNoticeTimeActivity_of_half_an_hour:
                if(buttonView.isChecked()){
                    noticeTime=PriorityState.THIRTY;
                }
                break;
            case R.id.cb_in_chooseNoticeTimeActivity_of_one_hour:
                if(buttonView.isChecked()){
                    noticeTime=PriorityState.ONE_HOUR;
                }
                break;
            case R.id.cb_in_chooseNoticeTimeActivity_of_three_hour:
                if(buttonView.isChecked()){
                    noticeTime=PriorityState.THREE_HOUR;
                }
                break;
        }
    }
}
