/*
 * Returns a single boolean, passed to the constructor as deleted, through BooleanMessage; the
 * remote id is the class's serialVersionUID constant.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.messaging.message.BooleanMessage;

public final class ClearManifestResultMessage extends BooleanMessage implements IBackupServerMessage {
    private static final long serialVersionUID = -8766716143987666202L;

    public ClearManifestResultMessage() {
    }

    public ClearManifestResultMessage(boolean deleted) {
        super(deleted);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
