package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Carries a text that the service sends back in a PingResponseMessage.
 */
public class PingRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -1566931869935466823L;

    private String message;

    public PingRequestMessage() {
    }

    public PingRequestMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void fromObject(Object o) {
        this.message = ((PingRequestMessage) o).message;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
