/*
 * Reports a failed data key checksum for a backup entity, and carries the manifest path so
 * listeners know which manifest it concerns.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class DataKeyChecksumFailedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 7050965180696936895L;
    private final String manifestPath;

    public DataKeyChecksumFailedEvent(final BackupEntity<?, ?, ?> source, final String manifestPath) {
        super(source);
        this.manifestPath = manifestPath;
    }

    public String getManifestPath() {
        return manifestPath;
    }

}
