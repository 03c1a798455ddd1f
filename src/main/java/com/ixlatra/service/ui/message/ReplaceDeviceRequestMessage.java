package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

/**
 * Asks the service to take over the identity of another device; the service answers with a
 * ReplaceDeviceResponseMessage.
 */
@ResponseType(ReplaceDeviceResponseMessage.class)
public class ReplaceDeviceRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = -8790431167452233519L;

    private Long newGuid;

    public ReplaceDeviceRequestMessage() {
    }

    public ReplaceDeviceRequestMessage(Long newGuid) {
        this.newGuid = newGuid;
    }

    public Long getNewGuid() {
        return newGuid;
    }

    @Override
    public void fromObject(Object o) {
        this.newGuid = ((ReplaceDeviceRequestMessage) o).newGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
