/*
 * Scan event whose source is the ScanStats object itself; only the backup set id is stored in a
 * field.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;
import com.renrilin.backup.path.ScanStats;

public class ScanStatsChangedEvent extends ABackupEvent {

    private static final long serialVersionUID = 6340213687135575432L;

    private final Long backupSetId;

    public ScanStatsChangedEvent(Long backupSetId, ScanStats stats) {
        super(stats);
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public ScanStats getScanStats() {
        // Reads the stats from the source handed to super in the constructor, not from a field, so
        // the cast matches that constructor argument.
        return (ScanStats) super.getSource();
    }

}
