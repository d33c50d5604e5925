package com.hyphenate;

/**
 * Stand-in for the IM SDK (not served), written from this app's calls: the callback of the
 * asynchronous calls (EMClient.login, logout). Called on the IM client's worker thread.
 */
public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
