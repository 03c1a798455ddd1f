/*
 * Marker event that a backup entity began manifest validation; it carries nothing beyond its
 * source.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ManifestValidationStartedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 6324471904343426389L;

    public ManifestValidationStartedEvent(BackupEntity source) {
        super(source);
    }
}
