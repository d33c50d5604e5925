/*
 * Holds the id returned for a newly created task; 0 until set.
 */
package com.gartavio.naoban.bean;

/**
 * 新建任务的结果。
 */
public class AddTaskBean {

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
