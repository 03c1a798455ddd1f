/*
 * Query event that carries a FileContents payload with the query data; the constructor forwards
 * source and query data to ABackupQueryEvent and keeps the contents for getFileContents.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

public class FileContentsEvent extends ABackupQueryEvent {

    private static final long serialVersionUID = -220057700443869147L;

    private final FileContents fileContents;

    public FileContentsEvent(BackupEntity source, BackupQueryData backupQueryData, FileContents fileContents) {
        super(source, backupQueryData);
        this.fileContents = fileContents;
    }

    public FileContents getFileContents() {
        return fileContents;
    }

}
