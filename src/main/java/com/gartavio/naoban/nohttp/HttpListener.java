package com.gartavio.naoban.nohttp;

import com.yolanda.nohttp.rest.Response;

/**
 * 自定义接口
 */
public interface HttpListener<T> {

    /**
     * 成功回调。
     *
     * @param what     标记。
     * @param response 成功的数据。
     */
    void onSucceed(int what, Response<T> response);

    /**
     * 失败回调。
     *
     * @param what         标记。
     * @param url          url地址。
     * @param tag          标记。
     * @param exception    错误。
     * @param responseCode 返回码。
     * @param networkMillis 请求花费的时间。
     */
    void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis);

}
