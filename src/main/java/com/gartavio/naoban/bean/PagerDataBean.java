package com.gartavio.naoban.bean;

import java.util.List;

/**
 * 分页数据：{"list":[..],"total":..}。Parsed with the raw class, so list holds fastjson
 * JSONObjects and its toString() is JSON text.
 */
public class PagerDataBean<T> {

    private List<T> list;
    private int total;//总条数

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
