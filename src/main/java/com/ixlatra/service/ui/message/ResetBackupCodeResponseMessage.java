/*
 * Empty response to the backup code reset request; its remote id is taken from its
 * serialVersionUID.
 */
package com.ixlatra.service.ui.message;

public class ResetBackupCodeResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = -6654282072096469670L;

    public ResetBackupCodeResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
