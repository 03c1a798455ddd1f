/*
 * Carries one source id as the long value of a LongMessage, returned by getSourceId; its remote id
 * is the class's serialVersionUID constant.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.messaging.message.LongMessage;

public final class MigrateManifestMessage extends LongMessage implements ISecureBackupClientMessage {
    private static final long serialVersionUID = -4146624251266866002L;

    public MigrateManifestMessage() {
    }

    public MigrateManifestMessage(long sourceId) {
        super(sourceId);
    }

    public long getSourceId() {
        return super.getValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
