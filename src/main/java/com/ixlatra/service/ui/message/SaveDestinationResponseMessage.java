/*
 * Empty response to SaveDestinationMessage with only the base response fields; its remote id is
 * its serialVersionUID.
 */
package com.ixlatra.service.ui.message;

public class SaveDestinationResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = 4298480042725793047L;

    public SaveDestinationResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
