/*
 * Marker event that a backup entity finished manifest validation; it carries nothing beyond its
 * source.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ManifestValidationDoneEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = -8514480700439246478L;

    public ManifestValidationDoneEvent(BackupEntity source) {
        super(source);
    }
}
