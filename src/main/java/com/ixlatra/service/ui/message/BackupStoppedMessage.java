/*
 * Backup-stopped event with the common source, target and target-flag fields; its remote id is its
 * own serialVersionUID.
 */
package com.ixlatra.service.ui.message;

public class BackupStoppedMessage extends BackupMessage implements IWebSocketEventMessage, IHttpNoAuthLegacyMessage {

    //BackupStoppedMessage extends BackupMessage extends SerializerMessage
    private static final long serialVersionUID = 3717422843294518247L;

    public BackupStoppedMessage() {
    }

    public BackupStoppedMessage(long sourceId, long targetId, boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
