/*
 * Empty event class with no fields; only its type carries meaning.
 */
package com.gartavio.naoban.event;

public class DeleteGroupEvent {
    public DeleteGroupEvent(){}
}
