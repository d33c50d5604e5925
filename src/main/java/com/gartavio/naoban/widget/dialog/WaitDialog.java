/*
 * A spinner dialog set up entirely in its constructor: no title, a transparent window background,
 * and no dismissal by tapping outside.
 */
package com.gartavio.naoban.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.view.Window;

import com.gartavio.naoban.R;

/**
 * 等待框：转圈和“请稍候”。dismiss() 可以在任何线程调用（Dialog 自己切回主线程）
 */
public class WaitDialog extends Dialog {

    public WaitDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_wait);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The back key can still cancel, since only outside touches are disabled.
        setCanceledOnTouchOutside(false);
    }
}
