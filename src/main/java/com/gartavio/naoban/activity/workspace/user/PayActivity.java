/*
 * Shows the payment layout with a title and a back button that closes the screen; onClick handles
 * only that button.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.BaseActivity;

/**
 * 支付：续费订单提交后打开，订单未支付，这里不收款
 */
public class PayActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        ((TextView) findViewById(R.id.tv_in_normalTitle_of_title)).setText("支付");
        findViewById(R.id.btn_in_normalTitle_of_leftBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_in_normalTitle_of_leftBtn) {
            finish();
        }
    }
}
