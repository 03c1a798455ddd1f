/*
 * Carries the out-of-space statistics for a backup entity. The statistics object is stored as
 * given and the getter returns that same object.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.OutOfSpaceStats;

/**
 * OutOfSpaceEvent is fired when the backup archive runs out of space.
 */
public class OutOfSpaceEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 2572434500589501851L;

    private final OutOfSpaceStats outOfSpaceStats;

    public OutOfSpaceEvent(final BackupEntity source, final OutOfSpaceStats outOfSpaceStats) {
        super(source);
        this.outOfSpaceStats = outOfSpaceStats;
    }

    public OutOfSpaceStats getOutOfSpaceStats() {
        return outOfSpaceStats;
    }

}
