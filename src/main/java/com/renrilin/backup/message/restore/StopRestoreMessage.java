/*
 * Client message that holds one boolean, read back as the cancelled flag, and reports its
 * serialVersionUID as the remote id.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.messaging.message.BooleanMessage;

public final class StopRestoreMessage extends BooleanMessage implements ISecureBackupClientMessage {

    private static final long serialVersionUID = 8730532497281473254L;

    public StopRestoreMessage() {

    }

    public StopRestoreMessage(boolean cancelled) {
        super(cancelled);
    }

    public boolean isCancelled() {
        return super.getValue();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
