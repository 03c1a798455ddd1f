/*
 * Delivers the statistics of an archive maintenance pass for a backup entity. It shares the
 * ArchiveMaintenanceStats type with the cache maintenance event, so listeners tell them apart by
 * event class.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

public class ArchiveMaintenanceEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = -8125539843125018123L;

    private final ArchiveMaintenanceStats stats;

    public ArchiveMaintenanceEvent(final BackupEntity source, final ArchiveMaintenanceStats stats) {
        super(source);
        this.stats = stats;
    }

    public ArchiveMaintenanceStats getStats() {
        return stats;
    }

}
