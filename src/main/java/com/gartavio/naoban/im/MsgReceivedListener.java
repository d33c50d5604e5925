/*
 * Single-method callback that hands over one received message as a string.
 */
package com.gartavio.naoban.im;

public interface MsgReceivedListener {
    void received(String message);
}
