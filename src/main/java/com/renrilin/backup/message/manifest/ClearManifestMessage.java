/*
 * Sends one source id as the long value of a LongMessage; getSourceId reads that same value back,
 * and getRemoteId returns the class's serialVersionUID constant.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.messaging.message.LongMessage;

public final class ClearManifestMessage extends LongMessage implements ISecureBackupClientMessage {
    private static final long serialVersionUID = 4369667040391839319L;

    public ClearManifestMessage() {
    }

    public ClearManifestMessage(long sourceId) {
        super(sourceId);
    }

    public long getSourceId() {
        return super.getValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
