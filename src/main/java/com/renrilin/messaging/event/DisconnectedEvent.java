/*
 * Peer event that also holds a final Session reference, set once at construction and returned by
 * getSession; a null session is stored as given.
 */
package com.renrilin.messaging.event;

import com.renrilin.messaging.Session;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;

public class DisconnectedEvent extends PeerEvent {
    private static final long serialVersionUID = -1L;
    private final Session session;

    public DisconnectedEvent(PeerLayer source, RemotePeer target, Session session) {
        super(source, target);
        this.session = session;
    }

    public Session getSession() {
        return this.session;
    }
}
