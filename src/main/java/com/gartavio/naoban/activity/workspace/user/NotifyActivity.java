/*
 * Shows and saves two notification settings: sound on or off, and a do-not-disturb switch.
 * initEvent loads both toggles from SharedPreferencesManager. Each tap in onClick writes the new
 * state straight back. The rl_notify_start row is visible only while the do-not-disturb toggle is
 * checked.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

public class NotifyActivity extends BaseActivity {

    private Button btn_in_NotifyActivity_of_cancel;
    private TextView tv_in_NotifyActivity_of_title;
    //声音提示开启
    private ToggleButton tb_notify_voice;
    //免打扰开关
    private ToggleButton tb_not_distrub;
    private RelativeLayout rl_notify_start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);
        findView();
        initEvent();
    }

    private void findView() {
        btn_in_NotifyActivity_of_cancel = (Button) findViewById(R.id
                .btn_in_normalTitle_of_leftBtn);
        tv_in_NotifyActivity_of_title = (TextView) findViewById(R.id
                .tv_in_normalTitle_of_title);
        tb_not_distrub= (ToggleButton) findViewById(R.id.tb_notify_disturb);
        tb_notify_voice = (ToggleButton) findViewById(R.id.tb_notify_voice);
        rl_notify_start= (RelativeLayout) findViewById(R.id.rl_notify_start);
    }

    private void initEvent() {
        tv_in_NotifyActivity_of_title.setText(R
                .string.notify_title);
        btn_in_NotifyActivity_of_cancel.setOnClickListener
                (this);
        tb_notify_voice.setChecked(SharedPreferencesManager.getInstance().isNotifyVoice());
        // The stored disturb flag is the inverse of this toggle. When isDisturb() returns false
        // the toggle is checked and the row is shown, and when it returns true the toggle is
        // unchecked and the row is hidden.
        tb_not_distrub.setChecked(!SharedPreferencesManager.getInstance().isDisturb());
        // The row's visibility is set once here from the loaded state, and onClick keeps it in
        // step afterwards.
        if (tb_not_distrub.isChecked()){
            rl_notify_start.setVisibility(View.VISIBLE);
        }else {
            rl_notify_start.setVisibility(View.GONE);
        }
        rl_notify_start.setOnClickListener(this);
        // Click listeners rather than checked-change listeners are used, so the setChecked calls
        // above do not write preferences or show toasts.
        tb_not_distrub.setOnClickListener(this);
        tb_notify_voice.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.tb_notify_disturb:
                // A ToggleButton flips its checked state before the click listener runs, so
                // isChecked() here is the state the user just chose. Checked stores
                // setDisturb(false), which matches the inversion used when loading.
                if(tb_not_distrub.isChecked()){//设为免打扰
                    rl_notify_start.setVisibility(View.VISIBLE);
                    Toast.show("免打扰模式打开");
                    SharedPreferencesManager.getInstance().setDisturb(false);
                }else{
                    rl_notify_start.setVisibility(View.GONE);
                    Toast.show("免打扰模式关闭");
                    SharedPreferencesManager.getInstance().setDisturb(true);
                }
                break;
            case R.id.tb_notify_voice:
                // The sound setting stores the toggle's new state as it is, with no inversion.
                if (tb_notify_voice.isChecked()){
                    SharedPreferencesManager.getInstance().setNotifyVoice(true);
                }else {
                    SharedPreferencesManager.getInstance().setNotifyVoice(false);
                }
                break;

        }
    }
}
