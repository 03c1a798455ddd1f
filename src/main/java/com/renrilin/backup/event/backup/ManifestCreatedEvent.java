package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * An event that notifies listeners that a new manifest has just been created.
 */
public class ManifestCreatedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 1608668207192181527L;

    private final String manifestPath;

    /**
     * The path of the newly created manifest; stored as given, with no check for null or empty.
     */
    public ManifestCreatedEvent(final BackupEntity source, final String manifestPath) {
        super(source);
        this.manifestPath = manifestPath;
    }

    public String getManifestPath() {
        return manifestPath;
    }

}
