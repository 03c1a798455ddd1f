/*
 * Immutable event carrying a sender and a checked flag fixed at construction; getName returns
 * "TreeCheckEvent".
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;

public class TreeCheckEvent implements IEvent {
    private final Object  source;
    /**
     * Set once in the constructor; isChecked reports it unchanged.
     */
    private final boolean checked;

    public TreeCheckEvent(final Object source, final boolean checked) {
        this.source = source;
        this.checked = checked;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

    public boolean isChecked() {
        return checked;
    }

}
