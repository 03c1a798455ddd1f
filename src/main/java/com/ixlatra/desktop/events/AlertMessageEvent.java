/*
 * Event holding a sender and a replaceable, untyped collection of alerts; getName always yields
 * "AlertMessageEvent".
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;

import java.util.Collection;

public class AlertMessageEvent implements IEvent {
    private final Object source;
    /**
     * Not final: setAlerts may swap the collection after construction, so listeners see whichever
     * was set last.
     */
    private Collection   alerts;

    public AlertMessageEvent(final Object source, final Collection alerts) {
        this.source = source;
        this.alerts = alerts;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

    public Collection getAlerts() {
        return alerts;
    }

    public void setAlerts(final Collection alerts) {
        this.alerts = alerts;
    }
}
