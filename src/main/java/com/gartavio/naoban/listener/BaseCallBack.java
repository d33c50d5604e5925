/*
 * Single-method callback carrying any number of untyped arguments.
 */
package com.gartavio.naoban.listener;

public interface BaseCallBack {
    void callBack(Object... object);

}
