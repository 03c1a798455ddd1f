/*
 * Service request with no payload of its own: fromObject copies nothing, and getRemoteId reports
 * the serialVersionUID as the message identifier.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class WebLoginKeyRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 2532093759509765252L;

    public WebLoginKeyRequestMessage() {
        super();
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
