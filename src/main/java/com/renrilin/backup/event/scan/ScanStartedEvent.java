/*
 * Scan event with no entity source: the fixed string "ScanStartedEvent" goes to ABackupEvent, and
 * only the backup set id is kept.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupEvent;

public class ScanStartedEvent extends ABackupEvent {

    static final long serialVersionUID = 36162952277584891L;

    private final Long backupSetId;

    public ScanStartedEvent(Long backupSetId) {
        super("ScanStartedEvent");
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

}
