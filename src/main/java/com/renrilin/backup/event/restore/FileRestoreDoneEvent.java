/*
 * Adds no state of its own: the constructor forwards the source entity and file version to
 * AFileVersionEvent, so listeners tell it apart by type.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;

public class FileRestoreDoneEvent extends AFileVersionEvent {

    private static final long serialVersionUID = 3484769823195452891L;

    public FileRestoreDoneEvent(BackupEntity source, IFileVersion fileVersion) {
        super(source, fileVersion);
    }

}
