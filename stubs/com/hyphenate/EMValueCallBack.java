package com.hyphenate;

/**
 * Stand-in for the IM SDK (not served), written from this app's calls: the callback of an
 * asynchronous call with a result (EMGroupManager.asyncCreateGroup). Called on the IM client's
 * worker thread.
 */
public interface EMValueCallBack<T> {

    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
