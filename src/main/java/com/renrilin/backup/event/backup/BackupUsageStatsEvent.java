/*
 * Carries a usage statistics snapshot for a backup entity, with a flag that says whether it should
 * be sent to the authority. The two-argument constructor sets that flag to false.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.save.BackupUsageStats;

public class BackupUsageStatsEvent extends
ABackupEntityEvent {

    private static final long serialVersionUID = -4490146116489542473L;
    private final BackupUsageStats backupUsageStats;
    private final boolean sendToAuthority;

    public BackupUsageStatsEvent(final BackupEntity source, final BackupUsageStats backupUsageStats) {
        this(source, backupUsageStats, false);
    }

    public BackupUsageStatsEvent(final BackupEntity source, final BackupUsageStats backupUsageStats, final boolean sendToAuthority) {
        super(source);
        this.backupUsageStats = backupUsageStats;
        this.sendToAuthority = sendToAuthority;
    }

    public BackupUsageStats getBackupUsageStats() {
        return backupUsageStats;
    }

    public boolean isSendToAuthority() {
        return sendToAuthority;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass prints its own name, for example
        // BackupUsageStatsEvent[sendToAuthority=false, stats=...] followed by the stats object's
        // own text.
        final StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName());
        b.append("[sendToAuthority=").append(sendToAuthority);
        b.append(", stats=").append(backupUsageStats);
        b.append("]");
        return b.toString();
    }
}
