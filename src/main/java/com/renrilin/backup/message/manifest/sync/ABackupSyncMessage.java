/*
 * Base for this package's sync messages: each one keeps its fields in a single Object array, with
 * the sync timestamp stored as a Long in slot 0.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.message.ObjectArrayMessage;

public abstract class ABackupSyncMessage extends ObjectArrayMessage implements IBackupSyncMessage {

    private static final long serialVersionUID = 1007157278755113818L;
    private static int SYNC_TIMESTAMP_INDEX = 0;

    public ABackupSyncMessage() {
        super();
    }

    public ABackupSyncMessage(Object[] dataArray) {
        super(dataArray);
    }

    public long getSyncTimestamp() {
        // Unboxes the Long, so a null in slot 0 throws NullPointerException.
        return (Long) super.get(SYNC_TIMESTAMP_INDEX);
    }

}
