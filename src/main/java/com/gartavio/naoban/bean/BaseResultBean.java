package com.gartavio.naoban.bean;

/**
 * 每个接口返回的外层：{"code":..,"info":"..","data":..}
 * code 0 成功，2 登录失效，其他失败；data 是再交给 JSON.parseObject 的 JSON 文本。
 */
public class BaseResultBean {

    /**
     * -1 until a reply sets it: BaseJsonRequest returns an empty bean for a reply it cannot parse,
     * and callers take 0 as success.
     */
    private int code = -1;
    private String info;
    private String data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
