/*
 * Immutable event reporting BackupStats together with target and source ids and the sender;
 * getName returns "BackupStatsEvent".
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.IEvent;

public class BackupStatsEvent implements IEvent {
    private final Object      source;
    private final long        sourceId;
    private final long        targetId;
    private final BackupStats backupStats;

    /**
     * Parameter order is target id, then source id, unlike the field order; swapping the two
     * arguments still compiles because both are long.
     */
    public BackupStatsEvent(final Object source, final long targetId,  final long sourceId, final BackupStats backupStats) {
        this.source = source;
        this.targetId = targetId;
        this.sourceId = sourceId;
        this.backupStats = backupStats;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public Object getSource() {
        return source;
    }

    public long getTargetId() {
        return targetId;
    }
    
    public long getSourceId() {
        return sourceId;
    }

    public BackupStats getBackupStats() {
        return backupStats;
    }

}
