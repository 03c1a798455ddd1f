/*
 * Query event that carries a VersionSet next to the query data; the constructor hands source and
 * query data to ABackupQueryEvent and keeps the set for getVersionSet.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class AllVersionsEvent extends ABackupQueryEvent {

    private static final long serialVersionUID = 1312777997707690527L;

    private final VersionSet versionSet;

    public AllVersionsEvent(BackupEntity source, BackupQueryData backupQueryData, VersionSet versionSet) {
        super(source, backupQueryData);
        this.versionSet = versionSet;
    }

    public VersionSet getVersionSet() {
        return versionSet;
    }
}
