/*
 * Query event that carries a SecureFileVersionSet and a done flag; source and query data go to
 * ABackupQueryEvent, and both extra values are fixed at construction.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class ChildrenFileVersionsEvent extends ABackupQueryEvent {

    private static final long serialVersionUID = 5112857848204950956L;

    private final SecureFileVersionSet fileVersionSet;

    /**
     * Stored exactly as given and read through isDone; the class never derives it from the set, so
     * the sender alone decides when it is true.
     */
    private final boolean done;

    public ChildrenFileVersionsEvent(BackupEntity<?, ?, ?> source, BackupQueryData backupQueryData,
            SecureFileVersionSet fileVersionSet, boolean done) {
        super(source, backupQueryData);
        this.fileVersionSet = fileVersionSet;
        this.done = done;
    }

    public SecureFileVersionSet getFileVersionSet() {
        return fileVersionSet;
    }

    public boolean isDone() {
        return done;
    }
}
