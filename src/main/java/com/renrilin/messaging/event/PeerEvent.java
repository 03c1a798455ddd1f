/*
 * Abstract base for the peer events. The source PeerLayer is handed to Event as its source, while
 * the RemotePeer target is kept here in a final field. getSourcePeer casts the source back, and
 * toString joins event name, target and source into one line.
 */
package com.renrilin.messaging.event;

import com.renrilin.event.Event;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;

public abstract class PeerEvent extends Event {
    private static final long serialVersionUID = 7249859711562506962L;
    private final RemotePeer target;

    public PeerEvent(PeerLayer source, RemotePeer target) {
        super(source);
        this.target = target;
    }

    public PeerLayer getSourcePeer() {
        // The cast holds because the only constructor passes a PeerLayer as the source.
        return (PeerLayer) getSource();
    }

    public RemotePeer getTargetPeer() {
        return this.target;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getName() + " "); //$NON-NLS-1$
        buffer.append("target=").append(this.target); //$NON-NLS-1$
        buffer.append(", source=").append(getSourcePeer()); //$NON-NLS-1$
        return buffer.toString();
    }

}
