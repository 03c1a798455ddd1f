/*
 * Password change reply with no fields of its own beyond AbstractServiceResponseMessage.
 */
package com.ixlatra.service.ui.message;

public class ChangePasswordResultMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -8697708848101333884L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
