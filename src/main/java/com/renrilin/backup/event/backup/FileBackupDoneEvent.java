/*
 * Signals that one file version has finished backing up and attaches the delta block statistics
 * for that file. The entity and file version go to the file version base event.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.save.delta.DeltaBlockStats;

public class FileBackupDoneEvent extends AFileVersionEvent {

    private static final long serialVersionUID = -6441871185415572197L;

    private final DeltaBlockStats deltaStats;

    public FileBackupDoneEvent(final BackupEntity source, final IFileVersion fileVersion, final DeltaBlockStats deltaStats) {
        super(source, fileVersion);
        this.deltaStats = deltaStats;
    }

    public DeltaBlockStats getDeltaStats() {
        return deltaStats;
    }
}
