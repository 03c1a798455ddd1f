/*
 * Requests the service configuration as a minimal request message with no payload of its own.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.TinyRequestMessage;

public class GetConfigRequestMessage extends TinyRequestMessage implements IServiceMessage {

    static private final long serialVersionUID = -2569630565402832352L;

    public GetConfigRequestMessage() {
        super();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
