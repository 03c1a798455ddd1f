/*
 * Reports the end of a backup run with a stop code. A client run also carries its backup set id
 * and the files to retry, while a server run leaves both null. The code NONE means the run
 * completed.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.event.ABackupEntityEvent;

import java.io.File;
import java.util.Collection;

public class BackupStoppedEvent extends ABackupEntityEvent {
    private static final long serialVersionUID = -261934563775087926L;

    private final BackupStopCode stopReasonCode;
    private final Long backupSetId;
    /**
     * Holds the caller's collection as given, and getRetries returns that same reference, so a
     * change made through either side is seen by the other.
     */
    private Collection<File> retries;

    public BackupStoppedEvent(BackupClient backupClient, BackupStopCode stopReasonCode, Long backupSetId,
                              Collection<File> retries) {
        this(backupClient, stopReasonCode, backupSetId, retries, true);
    }

    public BackupStoppedEvent(BackupServer backupServer, BackupStopCode stopReasonCode) {
        // Server stops have no backup set or retry list, so both getters return null.
        this(backupServer, stopReasonCode, null, null, false);
    }

    private BackupStoppedEvent(BackupEntity backupEntity, BackupStopCode stopReasonCode, Long backupSetId,
                               Collection<File> retries, boolean client) {
        super(backupEntity);
        this.stopReasonCode = stopReasonCode;
        this.backupSetId = backupSetId;
        this.retries = retries;
    }

    public BackupStopCode getStopReasonCode() {
        return stopReasonCode;
    }

    public boolean isCompleted() {
        // Only the NONE code counts as completion, so any other code, or a null code, gives false.
        return stopReasonCode == BackupStopCode.NONE;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public Collection<File> getRetries() {
        return retries;
    }
}
