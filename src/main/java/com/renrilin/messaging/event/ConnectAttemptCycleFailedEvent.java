/*
 * Event with no data beyond the source layer and target peer kept by PeerEvent, so listeners tell
 * it apart only by its class.
 */
package com.renrilin.messaging.event;

import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;

public class ConnectAttemptCycleFailedEvent extends PeerEvent {
    private static final long serialVersionUID = -4343948611147487253L;

    public ConnectAttemptCycleFailedEvent(PeerLayer source, RemotePeer target) {
        super(source, target);
    }

}
