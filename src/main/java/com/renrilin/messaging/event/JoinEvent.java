/*
 * Peer event with no fields of its own, carrying only the source layer and target peer kept by
 * PeerEvent.
 */
package com.renrilin.messaging.event;

import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;

public class JoinEvent extends PeerEvent {
    private static final long serialVersionUID = -1L;

    public JoinEvent(PeerLayer source, RemotePeer target) {
        super(source, target);
    }
}
