/*
 * Wraps a ConnectionDiscoveryStatus as the object payload of a service message that is also raised
 * as an event, with the status as the event source.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.ObjectMessage;

public class ConnectionDiscoveryStatusMessage extends ObjectMessage implements IServiceMessage, IEvent {
    private static final long serialVersionUID = 6552251912322630382L;
    
    public ConnectionDiscoveryStatusMessage() {
        
    }
    
    public ConnectionDiscoveryStatusMessage(ConnectionDiscoveryStatus status) {
        super(status);
    }
    
    public ConnectionDiscoveryStatus getStatus() {
        // The cast assumes the payload was set through the status constructor; any other object
        // type throws ClassCastException.
        return (ConnectionDiscoveryStatus) super.getObject();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public Object getSource() {
        // The event source is the wrapped status, not this message.
        return super.getObject();
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
