/*
 * Event raised when a backup run begins, carrying how many files and bytes are still to do and,
 * for a client, the backup set the run belongs to. Both public constructors go through one private
 * constructor, so every field is set once and the event cannot change after creation.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.event.ABackupEntityEvent;

public class BackupStartedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 7432418704642325279L;

    private final int numFilesTodo;
    private final long numBytesTodo;
    private final Long backupSetId;

    public BackupStartedEvent(BackupClient backupClient, int numFilesTodo, long numBytesTodo, Long backupSetId) {
        // Client runs carry a backup set id, which can itself be null because it is a boxed Long.
        this(backupClient, numFilesTodo, numBytesTodo, backupSetId, true);
    }

    public BackupStartedEvent(BackupServer backupServer, int numFilesTodo, long numBytesTodo) {
        // Server runs have no backup set, so getBackupSetId returns null for them.
        this(backupServer, numFilesTodo, numBytesTodo, null, false);
    }

    private BackupStartedEvent(BackupEntity be, int numFilesTodo, long numBytesTodo,
            Long backupSetId, boolean forClient) {
        super(be);
        this.numFilesTodo = numFilesTodo;
        this.numBytesTodo = numBytesTodo;
        this.backupSetId = backupSetId;
    }

    public int getNumFilesTodo() {
        return numFilesTodo;
    }

    public long getNumBytesTodo() {
        return numBytesTodo;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    @Override
    public String toString() {
        // With 12 files, 4096 bytes and set 7 the result is BackupStartedEvent[numFilesTodo = 12,
        // numBytesTodo = 4096, backupSetId = 7], and a server event prints backupSetId = null.
        StringBuilder buffer = new StringBuilder();

        buffer.append("BackupStartedEvent[");
        buffer.append("numFilesTodo = ").append(numFilesTodo);
        buffer.append(", numBytesTodo = ").append(numBytesTodo);
        buffer.append(", backupSetId = ").append(backupSetId);
        buffer.append("]");

        return buffer.toString();
    }

}
