/*
 * Peer event that also stores the exception passed at construction and returns it unchanged from
 * getCause, null included.
 */
package com.renrilin.messaging.event;

import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;

public class ConnectFailedEvent extends PeerEvent {
    private static final long serialVersionUID = -1L;
    private Exception cause = null;

    public ConnectFailedEvent(PeerLayer source, RemotePeer target, Exception e) {
        super(source, target);
        this.cause = e;
    }

    public Exception getCause() {
        return this.cause;
    }
}
