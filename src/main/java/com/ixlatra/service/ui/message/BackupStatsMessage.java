/*
 * Wraps a BackupStats object in a JSON serializer message; the stats are null after the no-arg
 * constructor until fromObject copies another message's reference.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

public class BackupStatsMessage extends JsonSerializerMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = -2741557697774024931L;

    private BackupStats backupStats = null;

    public BackupStatsMessage() {
    }

    public BackupStatsMessage(BackupStats backupStats) {
        this.backupStats = backupStats;
    }

    public BackupStats getBackupStats() {
        return backupStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // The stats reference is shared with the source message, not copied field by field.
        final BackupStatsMessage msg = (BackupStatsMessage) o;
        this.backupStats = msg.backupStats;
    }

}
