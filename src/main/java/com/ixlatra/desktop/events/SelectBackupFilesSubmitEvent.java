/*
 * Event carrying only its sender, so listeners tell it apart by type alone; getName returns
 * "SelectBackupFilesSubmitEvent" and no other data is held.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;

public class SelectBackupFilesSubmitEvent implements IEvent {
    private final Object source;

    public SelectBackupFilesSubmitEvent(final Object source) {
        this.source = source;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

}
