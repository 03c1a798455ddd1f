package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Request for the space usage details of a user's computers.
 */
public class UserComputerUsagesRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 7028342916769966380L;

    public UserComputerUsagesRequestMessage() {
    }

    /**
     * Does nothing, since the request carries no state to copy.
     */
    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
