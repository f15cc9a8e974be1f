/*
 * Holds a view's id with an event mask and the time of the last drag event sent; the one-argument
 * constructor starts the mask at 0, and the drag time always starts at 0. Values are stored
 * without checks.
 */
package com.lorveria.utils;

public class LorveriaViewTag {
    private int eventMask;
    private int id;  // view tag
    private long lastDragEventSent;

    public LorveriaViewTag(int tag) {
        this(tag, 0);
    }

    public LorveriaViewTag( int id, int eventMask ) {
        this.id = id;
        this.eventMask = eventMask;
        lastDragEventSent = 0;
    }

    public int getId() {
        return id;
    }

    public int getEventMask() {
        return eventMask;
    }

    public void setEventMask( int eventMask ) {
        this.eventMask = eventMask;
    }

    public long getLastDragEventSent() {
        return lastDragEventSent;
    }

    public void setLastDragEventSent( long lastDragEventSent ) {
        this.lastDragEventSent = lastDragEventSent;
    }
}
