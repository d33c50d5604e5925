/*
 * Holds the id returned for a newly created schedule; 0 until set.
 */
package com.gartavio.naoban.bean;

/**
 * 新建日程的结果。
 */
public class AddScheduleBean {

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
