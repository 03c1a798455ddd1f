/*
 * Wraps an OutOfSpaceStats object as the payload of an ObjectMessage and reports its
 * serialVersionUID as its remote id.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.message.ObjectMessage;

public final class OutOfSpaceMessage extends ObjectMessage implements ISecureBackupServerMessage {
    private static final long serialVersionUID = 2695568593394545834L;

    public OutOfSpaceMessage() {
    }

    public OutOfSpaceMessage(OutOfSpaceStats stats) {
        super(stats);
    }

    public OutOfSpaceStats getOutOfSpaceStats() {
        // The cast expects the payload set by the stats constructor; any other stored type throws
        // ClassCastException.
        return (OutOfSpaceStats) super.getObject();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
