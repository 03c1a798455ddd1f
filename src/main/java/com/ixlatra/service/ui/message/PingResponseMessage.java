package com.ixlatra.service.ui.message;

/**
 * Answer to a PingRequestMessage, holding the same text.
 */
public class PingResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 3085468264906512436L;

    private String message;

    public PingResponseMessage() {
    }

    public PingResponseMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.message = ((PingResponseMessage) o).message;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
