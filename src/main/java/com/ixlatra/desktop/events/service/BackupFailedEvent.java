/*
 * Event carrying only its sender; its type alone signals the outcome, and getName returns
 * "BackupFailedEvent".
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;

public class BackupFailedEvent implements IEvent {
    private final Object source;

    public BackupFailedEvent(final Object source) {
        this.source = source;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

}
