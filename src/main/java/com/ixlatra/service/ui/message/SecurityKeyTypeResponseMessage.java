/*
 * Empty response to SecurityKeyTypeRequestMessage with only the base response fields and a remote
 * id taken from its serialVersionUID.
 */
package com.ixlatra.service.ui.message;

public class SecurityKeyTypeResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = 5796599995224229673L;

    public SecurityKeyTypeResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
