/*
 * Backup-started event with the same three fields as the other backup events; unlike them it also
 * implements IHttpMessage.
 */
package com.ixlatra.service.ui.message;

public class BackupStartedMessage extends BackupMessage implements IHttpMessage, IWebSocketEventMessage, IHttpNoAuthLegacyMessage {

    //BackupStartedMessage extends BackupMessage extends SerializerMessage
    private static final long serialVersionUID = -6301681972296750309L;

    public BackupStartedMessage() {
    }

    public BackupStartedMessage(long sourceId, long targetId, boolean isTarget) {
        super(sourceId, targetId, isTarget);
    }
    
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
