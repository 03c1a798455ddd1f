/*
 * Client message that carries a SecureRestoreJob as its single object payload and reports its
 * serialVersionUID as the remote id.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.messaging.message.ObjectMessage;

public final class StartRestoreMessage extends ObjectMessage implements ISecureBackupClientMessage {

    private static final long serialVersionUID = 4211554008713776378L;

    public StartRestoreMessage() {

    }

    public StartRestoreMessage(SecureRestoreJob job) {
        super(job);
    }

    public SecureRestoreJob getRemoteRestoreJob() {
        // Casts the stored payload back to the job type it was built with.
        return (SecureRestoreJob) super.getObject();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
