/*
 * Immutable event carrying a sender and a RestoreStats object; getName returns
 * "RestoreStatsEvent".
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.event.IEvent;

public class RestoreStatsEvent implements IEvent {
    private final Object       source;
    private final RestoreStats restoreStats;

    public RestoreStatsEvent(final Object source, final RestoreStats restoreStats) {
        this.source = source;
        this.restoreStats = restoreStats;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

    /**
     * Returns the RestoreStats reference as given; it is neither copied nor checked for null.
     */
    public RestoreStats getRestoreStats() {
        return restoreStats;
    }

}
