/*
 * Response with no fields of its own: all state comes from the service response base, and the
 * remote id is its serialVersionUID.
 */
package com.ixlatra.service.ui.message;

public class SetupTwitterResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -3226326861134262275L;

    public SetupTwitterResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
