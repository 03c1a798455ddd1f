/*
 * Requests a rescan after errors for a backup client. Only a client can be the source, and the
 * backup set id may be null because it is a boxed Long.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ErrorRescanEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = -5399724868235113080L;

    private final Long backupSetId;

    public ErrorRescanEvent(BackupClient source, Long backupSetId) {
        super(source);
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }
}
