/*
 * Immutable event carrying a sender and a BackupStatsSummary from the backup service package;
 * getName returns "BackupStatsSummaryEvent".
 */
package com.ixlatra.desktop.events.service;

import com.ixlatra.service.backup.BackupStatsSummary;
import com.renrilin.event.IEvent;

public class BackupStatsSummaryEvent implements IEvent {
    private final Object             source;

    private final BackupStatsSummary backupStatsSummary;

    public BackupStatsSummaryEvent(final Object source, final BackupStatsSummary backupStatsSummary) {
        this.source = source;
        this.backupStatsSummary = backupStatsSummary;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

    /**
     * Returns the summary reference as passed to the constructor; it may be null, since nothing
     * checks it.
     */
    public BackupStatsSummary getBackupStatsSummary() {
        return backupStatsSummary;
    }

}
