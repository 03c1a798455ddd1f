/*
 * Event carrying only its sender; its type alone distinguishes it, and getName returns
 * "SelectFilesClickEvent".
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;

public class SelectFilesClickEvent implements IEvent {
    private final Object source;

    public SelectFilesClickEvent(final Object source) {
        this.source = source;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

}
