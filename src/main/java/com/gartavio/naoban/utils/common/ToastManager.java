/*
 * Keeps one process-wide instance that holds an application context and the last toast it made.
 * show routes every message onto the main looper, and showNow cancels the previous toast before
 * making and showing the next, so a new message replaces one still on screen.
 */
package com.gartavio.naoban.utils.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 提示管理：在主线程用 application context 显示 android.widget.Toast，新的提示替换还没消失的旧提示
 */
public class ToastManager {

    private static ToastManager instance;

    private Context context;
    private android.widget.Toast toast;

    private ToastManager(Context context) {
        this.context = context;
    }

    /**
     * synchronized so two threads cannot both create the instance; every call also refreshes the
     * stored context from the argument.
     */
    public static synchronized ToastManager getInstance(Context context) {
        if (instance == null) {
            instance = new ToastManager(context.getApplicationContext());
        } else {
            // 始终用当前的 application
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public void show(int stringResId) {
        // The string is resolved on the calling thread before show hands it to the main thread.
        show(context.getString(stringResId));
    }

    /**
     * 任何线程都可以调用
     */
    public void show(final String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(msg);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showNow(msg);
                }
            });
        }
    }

    private void showNow(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT);
        toast.show();
    }
}
