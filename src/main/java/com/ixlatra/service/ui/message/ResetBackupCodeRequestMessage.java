/*
 * Request to reset the backup code that carries no fields; fromObject copies nothing, and its
 * remote id comes from its serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(ResetBackupCodeResponseMessage.class)
public class ResetBackupCodeRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = 330740089269893545L;

    public ResetBackupCodeRequestMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        // Changing serialVersionUID also changes this remote id.
        return serialVersionUID;
    }
}
