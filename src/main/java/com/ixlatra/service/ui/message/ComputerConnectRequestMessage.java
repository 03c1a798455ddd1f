/*
 * Request naming a computer by its guid; fromObject copies the guid, and the serialVersionUID
 * serves as the remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class ComputerConnectRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 5271139255674437275L;

    /**
     * Left at 0 by the no-arg constructor until fromObject copies a value.
     */
    private long guid;

    public ComputerConnectRequestMessage() {
    }

    public ComputerConnectRequestMessage(long g) {
        this.guid = g;
    }

    public long getGuid() {
        return this.guid;
    }

    @Override
    public void fromObject(Object o) {
        final ComputerConnectRequestMessage msg = (ComputerConnectRequestMessage) o;
        this.guid = msg.guid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
