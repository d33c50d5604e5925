/*
 * Wraps a caller's HttpListener as a NoHttp response listener, adding an optional wait dialog and
 * user-facing failure messages. When isLoading is set and a context is given, the dialog shows on
 * start and hides on finish, and cancelling it cancels the request. Success passes straight
 * through. Failure first logs or toasts a message chosen by exception type, then forwards every
 * argument unchanged. A null callback is allowed and simply skipped.
 */
package com.gartavio.naoban.nohttp;

import android.content.Context;
import android.content.DialogInterface;

import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.widget.dialog.WaitDialog;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.error.ArgumentError;
import com.yolanda.nohttp.error.NetworkError;
import com.yolanda.nohttp.error.NotFoundCacheError;
import com.yolanda.nohttp.error.ServerError;
import com.yolanda.nohttp.error.TimeoutError;
import com.yolanda.nohttp.error.URLError;
import com.yolanda.nohttp.error.UnKnownHostError;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.net.ConnectException;

/**
 * Http响应
 */
public class HttpResponseListener<T> implements OnResponseListener<T> {

    private Request<?> mRequest;
    private HttpListener<T> callback;

    private WaitDialog mWaitDialog;
    private boolean isLoading;

    /**
     * @param activity     context用来实例化dialog.
     * @param request      请求对象.
     * @param httpCallback 回调对象.
     * @param isLoading    设置请求进度
     * @param canCancel    是否允许用户取消请求
     */
    public HttpResponseListener(Context activity, Request<?> request, HttpListener<T> httpCallback,
                                boolean canCancel, boolean isLoading) {
        this.mRequest = request;
        // Without a context no dialog exists, so onStart and onFinish do nothing even if isLoading
        // is true.
        if (activity != null && isLoading) {
            mWaitDialog = new WaitDialog(activity);
            mWaitDialog.setCancelable(canCancel);
            mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dialog cancellation aborts the request; setCancelable(canCancel) decides
                    // whether the user can trigger it.
                    mRequest.cancel(true);// 取消这个请求。
                }
            });
        }

        this.callback = httpCallback;
        this.isLoading = isLoading;
    }

    /**
     * 开始请求, 这里显示一个dialog.
     */
    @Override
    public void onStart(int what) {
        if (isLoading) {
            // The isShowing check keeps repeated starts from re-showing an already visible dialog.
            if ((mWaitDialog != null) && (!mWaitDialog.isShowing()))
                mWaitDialog.show();
        }
    }

    /**
     * 结束请求, 这里关闭dialog.
     */
    @Override
    public void onFinish(int what) {
        if (isLoading) {
            // Skips dismiss when the dialog is already gone, for example after the user cancelled
            // it.
            if ((mWaitDialog != null) && (mWaitDialog.isShowing()))
                mWaitDialog.dismiss();
        }
    }

    /**
     * 成功回调.
     */
    @Override
    public void onSucceed(int what, Response<T> response) {
        if (callback != null)
            callback.onSucceed(what, response);
    }

    /**
     * 失败回调.
     */
    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // The instanceof chain is checked in order and only the first match reports. Client errors
        // are logged, not shown, and any code other than 400, 403 or 404 gets a generic message.
        if (exception instanceof ArgumentError) {
            if (responseCode == 400)
                Logger.e("错误的请求，服务器表示不能理解。");
            else if (responseCode == 403)
                Logger.e("错误的请求，服务器表示不愿意。");
            else if (responseCode == 404)
                Logger.e("错误的请求，服务器表示找不到。");
            else
                Logger.e("错误的请求，服务器表示伤不起。");

        } else if (exception instanceof ServerError) {
            // Among server errors only 504 is toasted to the user; the rest are logged.
            if (500 == responseCode)
                Logger.e("服务器遇到不可预知的情况。");
            else if (501 == responseCode)
                Logger.e("服务器不支持的请求。");
            else if (502 == responseCode)
                Logger.e("服务器从上游服务器收到一个无效的响应。");
            else if (503 == responseCode)
                Logger.e("服务器临时过载或当机。");
            else if (504 == responseCode)
                Toast.show("网关超时。");
            else if (505 == responseCode)
                Logger.e("服务器不支持请求中指明的HTTP协议版本。");
            else
                Logger.e("服务器脑子有问题。");

        } else if (exception instanceof NetworkError) {
            // Network, timeout, host, URL, cache and connection failures are toasted; anything
            // unmatched gets an unknown-error toast.
            Toast.show("请检查网络。");
        } else if (exception instanceof TimeoutError) {
            Toast.show("请求超时，网络不好或者服务器不稳定。");
        } else if (exception instanceof UnKnownHostError) {
            Toast.show("未发现指定服务器。");
        } else if (exception instanceof URLError) {
            Toast.show("URL错误。");
        } else if (exception instanceof NotFoundCacheError) {
            Toast.show("没有发现缓存。");
        } else if (exception instanceof ConnectException) {
            Toast.show("网络连接失败，请检查网络。");
        } else {
            Toast.show("未知错误。");
        }
        // Logged for every failure type, after the type-specific message.
        Logger.e("错误：" + exception.getMessage());

        // The caller's own handler runs after the message, with the original arguments.
        if (callback != null)
            callback.onFailed(what, url, tag, exception, responseCode, networkMillis);
    }
}
