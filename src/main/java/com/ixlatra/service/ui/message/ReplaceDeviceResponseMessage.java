package com.ixlatra.service.ui.message;

/**
 * Outcome of a ReplaceDeviceRequestMessage.
 */
public class ReplaceDeviceResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = 2965342300981519407L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
