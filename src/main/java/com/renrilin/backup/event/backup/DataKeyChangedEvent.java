/*
 * Tells listeners that the data key of a backup entity changed. It carries a match flag and the
 * manifest path involved, and both are fixed when the event is built.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class DataKeyChangedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = -6971966979207882290L;

    private final boolean match;
    private final String manifestPath;

    public DataKeyChangedEvent(final BackupEntity<?, ?, ?> source, final boolean match, final String manifestPath) {
        super(source);
        this.match = match;
        this.manifestPath = manifestPath;
    }

    public boolean isMatch() {
        return match;
    }

    public String getManifestPath() {
        return manifestPath;
    }

}
