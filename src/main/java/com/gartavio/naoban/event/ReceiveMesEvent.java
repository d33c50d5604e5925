/*
 * Data-free event class; posting its type is the whole signal.
 */
package com.gartavio.naoban.event;

public class ReceiveMesEvent {
    public ReceiveMesEvent(){}
}
