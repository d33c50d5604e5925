/*
 * Hub screen for statistics that sets its title and sends a tap on each of five rows to its own
 * activity, while the title bar's left button closes it. Taps on every row and on the back button
 * arrive in the single onClick handler, which picks the target by view id.
 */
package com.gartavio.naoban.activity.workspace.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.BaseActivity;

public class CountActivity extends BaseActivity {

    private RelativeLayout mCount_onTime;
    private RelativeLayout mCount_noTime;
    private RelativeLayout mCount_overTime;
    private RelativeLayout mCount_work;
    private RelativeLayout mCount_new_task;
    private RelativeLayout mCount_iv_back;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count);
        TextView textView = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        textView.setText("查看");

        // Each row and the back button report to this activity's onClick instead of having
        // separate listeners.
        findViewById(R.id.rl_onTime).setOnClickListener(this);
        findViewById(R.id.rl_noTime).setOnClickListener(this);
        findViewById(R.id.rl_overTime).setOnClickListener(this);
        findViewById(R.id.rl_work).setOnClickListener(this);
        findViewById(R.id.rl_new_task).setOnClickListener(this);

        findViewById(R.id.btn_in_normalTitle_of_leftBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // The base handler runs first for every click, before the routing below; ids that match no
        // case do nothing more here.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.rl_onTime:
                // Each row opens its screen with startActivity and no extras, so no result comes
                // back to this hub.
                startActivity(new Intent(this, OnTimeActivity.class));
                break;

            case R.id.rl_noTime:
                startActivity(new Intent(this, UnFinishActivity.class));
                break;
            case R.id.rl_overTime:
                startActivity(new Intent(this, OverTimeActivity.class));
                break;
            case R.id.rl_work:
                startActivity(new Intent(this, WorkTicketActivity.class));
                break;
            case R.id.rl_new_task:
                startActivity(new Intent(this, NewTaskActivity.class));
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }

}
