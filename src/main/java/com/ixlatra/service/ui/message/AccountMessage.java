/*
 * Request that carries a user, a license key and whether a transfer is allowed. fromObject copies
 * all three fields, and toString appends them after the base string.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;

public class AccountMessage extends JsonRequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -3508706139269455875L;

    private String licenseKey;
    private boolean transferAllowed;
    private User user;

    public AccountMessage() {
        super();
    }

    /**
     * The confirmed argument becomes transferAllowed.
     */
    public AccountMessage(User user, String licenseKey, boolean confirmed) {
        super();
        this.licenseKey = licenseKey;
        this.transferAllowed = confirmed;
        this.user = user;  
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public boolean isTransferAllowed() {
        return this.transferAllowed;
    }

    public User getUser() {
        return user;
    }

    @Override
    public void fromObject(Object o) {
        AccountMessage msg = (AccountMessage) o;
        this.licenseKey = msg.licenseKey;
        this.transferAllowed = msg.transferAllowed;
        this.user = msg.user;
    }

    @Override
    public long getRemoteId() {
        // Same value as serialVersionUID, used as this message type's remote id.
        return -3508706139269455875L;
    }

    @Override
    public String toString() {
        // Example: user u and key K with transfer allowed give the base text followed by "[
        // user=u, licenseKey=K, transferAllowed=true ]".
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("user=").append(user);        
        buffer.append(", licenseKey=").append(licenseKey);
        buffer.append(", transferAllowed=").append(transferAllowed);
        buffer.append(" ]");
        return buffer.toString();
    }
}
