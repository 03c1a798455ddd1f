/*
 * Request to change the archive's security question, carrying the current password, the new
 * question and its answer. The annotation declares a SimpleResponseMessage as its reply. The three
 * values are plain strings that the getters hand back unchanged.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(SimpleResponseMessage.class)
public class ChangeArchiveQuestionRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = 3766105190458837012L;

    private String currentPassword;
    private String question;
    private String answer;

    public ChangeArchiveQuestionRequestMessage() {
    }

    public ChangeArchiveQuestionRequestMessage(String currentPassword, String question, String answer) {
        this.currentPassword = currentPassword;
        this.question = question;
        this.answer = answer;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public String getQuestion() {
        return this.question;
    }

    public String getAnswer() {
        return this.answer;
    }


    @Override
    public void fromObject(Object o) {
        // All three strings are copied from the other message; passing any other message type
        // causes a cast failure.
        final ChangeArchiveQuestionRequestMessage msg = (ChangeArchiveQuestionRequestMessage) o;
        this.currentPassword = msg.currentPassword;
        this.question = msg.question;
        this.answer = msg.answer;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Identifies the message by class name and hash code only, leaving out the password, question and answer.
     */
    @Override
    public String toString() {
        // Because the hash code is the only varying part, two messages with the same contents can
        // still print differently.
        final StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append("@");
        builder.append(this.hashCode());
        return builder.toString();
    }

}
