/*
 * Carries an ArchiveMaintenanceStats object as the single payload of an ObjectMessage, and reports
 * its serialVersionUID as its remote id.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.message.ObjectMessage;

public final class ArchiveMaintenanceMessage extends ObjectMessage implements ISecureBackupServerMessage {
    private static final long serialVersionUID = 8386784096216297266L;

    public ArchiveMaintenanceMessage() {
    }

    public ArchiveMaintenanceMessage(ArchiveMaintenanceStats stats) {
        super(stats);
    }

    public ArchiveMaintenanceStats getMaintenanceStats() {
        // The cast expects the payload set through the stats constructor; any other stored object
        // type makes this throw ClassCastException.
        return (ArchiveMaintenanceStats) super.getObject();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
