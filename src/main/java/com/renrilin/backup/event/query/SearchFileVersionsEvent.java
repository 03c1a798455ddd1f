/*
 * Query event with a SecureFileVersionSet and a done flag; the constructor forwards source and
 * query data to ABackupQueryEvent and keeps both extra values final.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Event carrying the file versions found by a search.
 * 
 * @see ABackupQueryEvent
 */
public class SearchFileVersionsEvent extends ABackupQueryEvent {

    private static final long serialVersionUID = -8703730228530665884L;

    private final SecureFileVersionSet fileVersionSet;

    /**
     * Taken from the constructor argument and returned by isDone; nothing here links it to whether
     * the set is empty, so an empty set may arrive with either value.
     */
    private final boolean done;

    public SearchFileVersionsEvent(BackupEntity source, BackupQueryData backupQueryData,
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
