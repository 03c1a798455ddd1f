package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

/**
 * Request to set a new archive password with the answer to the archive question; the service
 * answers with a SimpleResponseMessage for RESET_ARCHIVE_PASSWORD.
 */
@ResponseType(SimpleResponseMessage.class)
public class ResetArchivePasswordRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = 2516474412163536461L;

    private String answer;
    private String newPassword;

    public ResetArchivePasswordRequestMessage() {
    }

    public ResetArchivePasswordRequestMessage(String answer, String newPassword) {
        this.answer = answer;
        this.newPassword = newPassword;
    }

    public String getAnswer() {
        return answer;
    }

    public String getNewPassword() {
        return newPassword;
    }

    @Override
    public void fromObject(Object o) {
        final ResetArchivePasswordRequestMessage msg = (ResetArchivePasswordRequestMessage) o;
        this.answer = msg.answer;
        this.newPassword = msg.newPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Leaves out the answer and the password.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode();
    }
}
