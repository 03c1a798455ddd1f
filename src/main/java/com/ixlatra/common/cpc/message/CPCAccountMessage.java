/*
 * Carries a user, a license key and a transfer-allowed flag as a CPCRequestMessage; fromObject
 * copies these three fields from another instance of the same class, and toString renders them for
 * logging.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.User;

public class CPCAccountMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 514827271557607318L;

    private User user;

    private String licenseKey;

    private boolean transferAllowed;

    public CPCAccountMessage() {
    }

    /**
     * The boolean passed as confirmed is what isTransferAllowed later reports.
     */
    public CPCAccountMessage(User user, String licenseKey, boolean confirmed) {
        this.user = user;
        this.licenseKey = licenseKey;
        this.transferAllowed = confirmed;
    }

    public User getUser() {
        return user;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public boolean isTransferAllowed() {
        return transferAllowed;
    }

    @Override
    public long getRemoteId() {
        // The remote id is this class's serialVersionUID, so changing that constant also changes
        // the id the message reports.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("user=").append(user);
        buffer.append(", licenseKey=").append(licenseKey);
        buffer.append(", transferAllowed=").append(transferAllowed);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException for any other type; it copies references only and does not
        // call super.fromObject.
        CPCAccountMessage msg = (CPCAccountMessage) o;
        this.user = msg.user;
        this.licenseKey = msg.licenseKey;
        this.transferAllowed = msg.transferAllowed;
    }

}
