/*
 * Scan event built with the fixed string "ScanStoppedEvent" as source; it keeps the backup set id,
 * the completed flag and the ScanStats in final fields, unlike ScanStatsChangedEvent, which uses
 * the stats as its source.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;
import com.renrilin.backup.path.ScanStats;

public class ScanStoppedEvent extends ABackupEvent {

    static final long serialVersionUID = -6394253244161896359L;

    private final Long backupSetId;
    private final boolean completed;
    private final ScanStats scanStats;

    public ScanStoppedEvent(Long backupSetId, boolean completed, ScanStats scanStats) {
        super("ScanStoppedEvent");
        this.backupSetId = backupSetId;
        this.completed = completed;
        this.scanStats = scanStats;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

}
