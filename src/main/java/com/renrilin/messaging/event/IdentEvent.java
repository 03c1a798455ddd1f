/*
 * Peer event with no fields of its own, carrying only the layer and remote peer kept by PeerEvent.
 */
package com.renrilin.messaging.event;

import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;

public class IdentEvent extends PeerEvent {
    private static final long serialVersionUID = -1L;

    public IdentEvent(PeerLayer layer, RemotePeer remote) {
        super(layer, remote);
    }
}
