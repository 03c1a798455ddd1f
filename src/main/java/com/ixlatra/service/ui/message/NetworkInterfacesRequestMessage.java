package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

/**
 * Asks the service for the network interfaces of its machine; the service answers with a
 * NetworkInterfacesResponseMessage.
 */
@ResponseType(NetworkInterfacesResponseMessage.class)
public class NetworkInterfacesRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = -1186813520398446542L;

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
