package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

/**
 * Request to change the archive password; the service answers with a SimpleResponseMessage for
 * CHANGE_ARCHIVE_PASSWORD.
 */
@ResponseType(SimpleResponseMessage.class)
public class ChangeArchivePasswordRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = -6294226451519670538L;

    private String currentPassword;
    private String newPassword;

    public ChangeArchivePasswordRequestMessage() {
    }

    public ChangeArchivePasswordRequestMessage(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    @Override
    public void fromObject(Object o) {
        final ChangeArchivePasswordRequestMessage msg = (ChangeArchivePasswordRequestMessage) o;
        this.currentPassword = msg.currentPassword;
        this.newPassword = msg.newPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Leaves out both passwords.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode();
    }
}
