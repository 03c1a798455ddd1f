/*
 * JSON request with no fields of its own, tied through ResponseType to
 * WirelessNetworksResponseMessage; fromObject is empty because there is nothing to copy.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(WirelessNetworksResponseMessage.class)
public class WirelessNetworksRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = -6481531169381878089L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public WirelessNetworksRequestMessage() {
        super();
    }

    @Override
    public void fromObject(Object o) {
    }
}
