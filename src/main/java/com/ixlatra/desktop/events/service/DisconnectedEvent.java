/*
 * Event carrying only its sender; its type alone signals the change, and getName returns
 * "DisconnectedEvent".
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;

public class DisconnectedEvent implements IEvent {
    private final Object source;

    public DisconnectedEvent(final Object source) {
        this.source = source;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }
}
