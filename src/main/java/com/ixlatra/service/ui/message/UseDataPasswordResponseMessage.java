/*
 * An HTTP service response with no fields of its own. Its remote id is the serialVersionUID.
 */
package com.ixlatra.service.ui.message;

public class UseDataPasswordResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = 1047613521593394157L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
