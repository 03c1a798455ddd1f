/*
 * Adds no fields: the source entity and failed file version go straight to AFileVersionEvent, and
 * the class type marks the outcome.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;

public class FileRestoreFailedEvent extends AFileVersionEvent {

    private static final long serialVersionUID = 5882256857482659976L;

    public FileRestoreFailedEvent(BackupEntity source, IFileVersion fileVersion) {
        super(source, fileVersion);
    }
}
