/*
 * Event carrying only its sender; its type alone signals the outcome, and getName returns
 * "ConnectFailedEvent".
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;

public class ConnectFailedEvent implements IEvent {
    private final Object source;

    public ConnectFailedEvent(final Object source) {
        this.source = source;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

}
