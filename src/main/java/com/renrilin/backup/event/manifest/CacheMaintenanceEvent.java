/*
 * Delivers maintenance statistics for a cache using the same ArchiveMaintenanceStats type as
 * archive maintenance, so only the event class tells the two kinds apart.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

public class CacheMaintenanceEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 4482850452273258112L;

    private final ArchiveMaintenanceStats stats;

    public CacheMaintenanceEvent(final BackupEntity<?, ?, ?> source, final ArchiveMaintenanceStats stats) {
        super(source);
        this.stats = stats;
    }

    public ArchiveMaintenanceStats getStats() {
        return stats;
    }

}
