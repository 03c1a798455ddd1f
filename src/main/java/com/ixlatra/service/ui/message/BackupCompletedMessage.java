/*
 * Backup-finished event carrying the source id, target id and target flag held by BackupMessage;
 * its own serialVersionUID is the remote id that tells it apart from the other backup events.
 */
package com.ixlatra.service.ui.message;

public class BackupCompletedMessage extends BackupMessage implements IWebSocketEventMessage, IHttpNoAuthLegacyMessage {

    //BackupCompletedMessage extends BackupMessage extends SerializerMessage
    private static final long serialVersionUID = -5189388664046932985L;

    public BackupCompletedMessage() {
    }

    public BackupCompletedMessage(long sourceId, long targetId, boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
