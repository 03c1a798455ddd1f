/*
 * Names the remote peer whose connection has ended, stored exactly as passed in, null included.
 */
package com.ixlatra.service.event;

import com.renrilin.messaging.peer.RemotePeer;

public class PeerDisconnectedEvent implements IServiceEvent {
    private final RemotePeer disconnectedPeer;

    public PeerDisconnectedEvent(RemotePeer disconnectedPeer) {
        this.disconnectedPeer = disconnectedPeer;
    }

    public RemotePeer getDisconnectedPeer() {
        return disconnectedPeer;
    }

}
