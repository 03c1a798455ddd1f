/*
 * Immutable event carrying a sender and a success flag fixed at construction; getName returns
 * "ConnectedEvent".
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;

public class ConnectedEvent implements IEvent {
    private final Object  source;
    private final boolean success;

    public ConnectedEvent(final Object source, final boolean success) {
        this.source = source;
        this.success = success;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

    /**
     * Returns the constructor's flag; unlike the other boolean events here, the accessor is named
     * getSuccess rather than isSuccess.
     */
    public boolean getSuccess() {
        return this.success;
    }
}
