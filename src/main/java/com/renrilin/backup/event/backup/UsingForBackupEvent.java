package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * An event that notifies listeners whether the source is being used for a backup.
 */
public class UsingForBackupEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = 7172840276145229486L;

    private final boolean using;

    /**
     * Fired both when use for backup begins and when it ends; using tells which.
     */
    public UsingForBackupEvent(final BackupEntity source, final boolean using) {
        super(source);
        this.using = using;
    }

    public boolean isUsing() {
        return using;
    }
}
