/*
 * Marker event that carries only its source backup entity, signalling that its statistics changed,
 * with no figures of its own.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class BackupStatsChangedEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 7792269310845980381L;

    public BackupStatsChangedEvent(final BackupEntity source) {
        super(source);
    }

}
