package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * This event is sent out when a backup entity should be cleared.
 */
public class BackupClearedEvent extends ABackupEntityEvent {

    /**
     * Fixed serialization id; keep it unchanged while the serialized form stays compatible, or
     * older copies will fail to deserialize.
     */
    private static final long serialVersionUID = 8309110238540788617L;

    /**
     * Carries no data beyond the entity that should be cleared.
     */
    public BackupClearedEvent(final BackupEntity backupEntity) {
        super(backupEntity);
    }

}
