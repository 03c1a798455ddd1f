/*
 * Event about one file version of a backup entity. The entity is the event source, and the
 * IFileVersion is kept in a final field for getFileVersion.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.IFileVersion;

public abstract class AFileVersionEvent extends ABackupEntityEvent {
    
    private static final long serialVersionUID = -4042774038516973806L;
    private final IFileVersion fileVersion;
    
    public AFileVersionEvent(BackupEntity source, IFileVersion fileVersion) {
        super(source);
        this.fileVersion = fileVersion;
    }


    public IFileVersion getFileVersion() {
        return fileVersion;
    }
}
