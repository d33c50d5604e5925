/*
 * Shows a short toast through the shared ToastManager, passing BaseApplication.getInstance() as
 * the context; null or empty text is dropped before that.
 */
package com.gartavio.naoban.utils.common;

import android.text.TextUtils;

import com.gartavio.naoban.BaseApplication;

/**
 * 全局提示，不需要 Context，任何线程都可以调用
 */
public class Toast {

    /**
     * 空的提示（例如服务器没有返回 info）不显示
     */
    public static void show(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        ToastManager.getInstance(BaseApplication.getInstance()).show(msg);
    }
}
