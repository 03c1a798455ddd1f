/*
 * Immutable event carrying a sender and a changed flag fixed at construction; getName returns
 * "TreeModifiedEvent".
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;

public class TreeModifiedEvent implements IEvent {
    private final Object  source;
    /**
     * Set once in the constructor; isChanged reports it unchanged.
     */
    private final boolean changed;

    public TreeModifiedEvent(final Object source, final boolean changed) {
        this.source = source;
        this.changed = changed;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

    public boolean isChanged() {
        return changed;
    }

}
