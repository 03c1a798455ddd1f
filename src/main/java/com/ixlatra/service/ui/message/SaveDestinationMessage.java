/*
 * Request to save a destination computer and its config under a guid; its annotations bind it to
 * SaveDestinationMessageHandler and SaveDestinationResponseMessage. fromObject copies all three
 * fields by reference, and toString appends the destination and the config to the base text.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.ui.http.messageHandler.RequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.SaveDestinationMessageHandler;

@ResponseType(SaveDestinationResponseMessage.class)
@RequestMessageHandler(SaveDestinationMessageHandler.class)
public class SaveDestinationMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = 2390050964582808030L;

    /**
     * Only the full constructor and fromObject set guid and config; destination is the one field
     * that also has a setter.
     */
    private long guid;
    private Computer destination;
    private ComputerConfig config;

    public SaveDestinationMessage() {
    }

    public SaveDestinationMessage(long guid, Computer destination, ComputerConfig config) {
        this.guid = guid;
        this.destination = destination;
        this.config = config;
    }

    public long getGuid() {
        return guid;
    }

    public Computer getDestination() {
        return destination;
    }

    public void setDestination(Computer destination) {
        this.destination = destination;
    }

    public ComputerConfig getConfig() {
        return config;
    }

    @Override
    public void fromObject(Object o) {
        SaveDestinationMessage msg = (SaveDestinationMessage) o;
        this.guid = msg.guid;
        this.destination = msg.destination;
        this.config = msg.config;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The text starts from the base toString and adds the destination and the config, but not
        // the guid, so it ends like "[ dest, config=cfg ]".
        final StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append(this.destination);
        buffer.append(", config=").append(this.config);
        buffer.append(" ]");
        return buffer.toString();
    }
}
