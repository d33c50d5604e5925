/*
 * NoHttp request that asks for JSON, with 30-second connect and read timeouts. It parses the body
 * into a BaseResultBean and falls back to an empty bean when parsing fails.
 */
package com.gartavio.naoban.nohttp;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.bean.BaseResultBean;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.RestRequest;
import com.yolanda.nohttp.rest.StringRequest;

/**
 * 默认json处理
 */
public class BaseJsonRequest extends RestRequest<BaseResultBean> {

    private static final int APP_TIME_OUT = 30*1000;

    public BaseJsonRequest(String url) {
        this(url, RequestMethod.GET);
    }

    public BaseJsonRequest(String url, RequestMethod requestMethod) {
        super(url, requestMethod);
        setReadTimeout(APP_TIME_OUT);
        setConnectTimeout(APP_TIME_OUT);
    }

    @Override
    public String getAccept() {
        return "application/json";
    }

    @Override
    public BaseResultBean parseResponse(String url, Headers responseHeaders, byte[] responseBody) {
        String result = StringRequest.parseResponseString(url, responseHeaders, responseBody);
        BaseResultBean resultBean;
        try {
            // Parses as a generic JSON object first, so malformed text throws here and takes the
            // fallback.
            JSON.parseObject(result);
            resultBean = JSON.parseObject(result, BaseResultBean.class);
        } catch (Throwable e) {
            // Any Throwable, including one from bean mapping, yields an empty bean instead of
            // propagating.
            resultBean = new BaseResultBean();
        }
        return resultBean;
    }

}
