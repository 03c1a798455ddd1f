/*
 * Carries a password change request: a current and a new password, a SecureDataKey and an app
 * code. The three-argument constructor sets the passwords and key, and setAppCode sets the app
 * code. fromObject copies all four fields from another instance. toString reports the app code and
 * both passwords, with each password routed through StringHasher.logPassword.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.backup.SecureDataKey;
import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.security.ISecureMessage;

public class CPCChangePasswordMessage extends CPCRequestMessage implements ISecureMessage {

    private static final long serialVersionUID = -142157898916605136L;

    private String currentPassword;
    private String newPassword;
    /**
     * No setter exists, so only the constructor or fromObject can set this key.
     */
    private SecureDataKey backupKey2;
    private String appCode;

    public CPCChangePasswordMessage() {
    }

    public CPCChangePasswordMessage(String currentPassword, String newPassword, SecureDataKey backupKey2) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
        this.backupKey2 = backupKey2;
    }

    @Override
    public long getRemoteId() {
        // The remote id reuses serialVersionUID, so changing that constant also changes the id
        // this message is known by.
        return serialVersionUID;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public SecureDataKey getBackupKey2() {
        return backupKey2;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CPCChangePasswordMessage[");
        buffer.append("appCode = ").append(this.appCode);
        // Passwords go through StringHasher.logPassword instead of being appended raw, and the key
        // is left out of the string entirely.
        buffer.append(" currentPassword = ").append(StringHasher.logPassword(currentPassword));
        buffer.append(" newPassword = ").append(StringHasher.logPassword(newPassword));
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException when o is another type, and the key reference is shared with o
        // rather than copied.
        CPCChangePasswordMessage msg = (CPCChangePasswordMessage) o;
        this.currentPassword = msg.currentPassword;
        this.newPassword = msg.newPassword;
        this.backupKey2 = msg.backupKey2;
        this.appCode = msg.appCode;
    }
}
