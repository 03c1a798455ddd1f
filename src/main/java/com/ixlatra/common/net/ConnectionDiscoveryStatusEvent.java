/*
 * Peer event that carries a status snapshot from the local peer layer to the server's remote peer,
 * so publishing it reports the current discovery state. The snapshot is stored as given and
 * returned unchanged.
 */
package com.ixlatra.common.net;

import com.renrilin.messaging.event.PeerEvent;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;

public class ConnectionDiscoveryStatusEvent extends PeerEvent {

    private static final long serialVersionUID = -3417064428603480797L;

    private final ConnectionDiscoveryStatus status;

    public ConnectionDiscoveryStatusEvent(PeerLayer source, RemotePeer target, ConnectionDiscoveryStatus status) {
        // Source is the publishing peer layer; target is the remote peer that should receive the
        // status.
        super(source, target);
        this.status = status;
    }

    public ConnectionDiscoveryStatus getStatus() {
        return status;
    }

    // OVERRIDES //////////////////////////////////////////////////////

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("[");
        buffer.append(super.toString());
        buffer.append(", status = ").append(this.status);
        buffer.append("]");
        return buffer.toString();
    }
}
