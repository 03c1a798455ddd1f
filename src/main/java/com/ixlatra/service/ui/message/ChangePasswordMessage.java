/*
 * Password change request carrying the current password value and a new password. The accessors
 * for the current value are named with "Hash", but they just read and write the currentPassword
 * field as given. toString passes both values through StringHasher.logPassword rather than
 * printing them directly.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.message.RequestMessage;

public class ChangePasswordMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 7607184497342942474L;

    private String currentPassword;
    private String newPassword;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * No hashing happens in this class; whatever string the setter receives is returned unchanged.
     */
    public String getCurrentPasswordHash() {
        return currentPassword;
    }

    public void setCurrentPasswordHash(String passwordHash) {
        this.currentPassword = passwordHash;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String password) {
        this.newPassword = password;
    }

    @Override
    public void fromObject(Object o) {
        final ChangePasswordMessage msg = (ChangePasswordMessage) o;
        this.currentPassword = msg.currentPassword;
        this.newPassword = msg.newPassword;
    }

    @Override
    public String toString() {
        // The output starts with the parent's toString, and both password fields go through
        // StringHasher.logPassword.
        final StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("currentPassword=").append(StringHasher.logPassword(currentPassword));
        buffer.append(", newPassword=").append(StringHasher.logPassword(newPassword));
        buffer.append(" ]");
        return buffer.toString();
    }

}
