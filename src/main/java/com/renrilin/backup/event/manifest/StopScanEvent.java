/*
 * Marker event asking that scanning for its source backup entity stop; it carries no data beyond
 * that source.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Event to stop scanning.
 */
public class StopScanEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 7925304570565584296L;

    public StopScanEvent(BackupEntity source) {
        super(source);
    }

}
