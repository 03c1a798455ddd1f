/*
 * Event for a restore that has started; the source id, target id and backup-target flag are held
 * by BackupMessage, and it adds no fields of its own.
 */
package com.ixlatra.service.ui.message;

public class RestoreStartedMessage extends BackupMessage implements IWebSocketEventMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 5180086487281262381L;

    public RestoreStartedMessage() {
    }

    public RestoreStartedMessage(long sourceId, long targetId, boolean isBackupTarget) {
        super(sourceId, targetId, isBackupTarget);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
