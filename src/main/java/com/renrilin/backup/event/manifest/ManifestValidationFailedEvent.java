/*
 * Marker event that manifest validation failed; unlike the start and done events, only a backup
 * client can be its source.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ManifestValidationFailedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = -4719172219202458304L;

    public ManifestValidationFailedEvent(BackupClient source) {
        super(source);
    }
}
