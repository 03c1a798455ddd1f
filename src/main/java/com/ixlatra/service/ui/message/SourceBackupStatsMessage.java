/*
 * Wraps a BackupStats object in the generic object message: the constructor stores it in the
 * parent, and getBackupStats casts it back.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;
import com.renrilin.messaging.message.ObjectMessage;

public class SourceBackupStatsMessage extends ObjectMessage implements IServiceMessage {

    private static final long serialVersionUID = -2247927820019920283L;

    public SourceBackupStatsMessage() {
    }

    public SourceBackupStatsMessage(BackupStats backupStats) {
        super(backupStats);
    }

    public BackupStats getBackupStats() {
        // Casts the parent's stored object; if an object of another type was stored, this throws
        // ClassCastException.
        return (BackupStats) super.getObject();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
