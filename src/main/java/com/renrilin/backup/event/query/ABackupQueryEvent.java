/*
 * Abstract base for query-result events: the constructor passes the source entity to
 * ABackupEntityEvent and stores the query data, which getBackupQueryData returns so subclasses
 * only add their own result payload.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Base class for backup query events carrying the query data.
 * 
 * @see ABackupEntityEvent
 */
public abstract class ABackupQueryEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = -6898063309300674432L;

    /**
     * Set once in the constructor with no null check, so it may be null if the caller passes null.
     */
    private final BackupQueryData backupQueryData;

    public ABackupQueryEvent(BackupEntity<?, ?, ?> source, BackupQueryData backupQueryData) {
        super(source);
        this.backupQueryData = backupQueryData;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }

}
