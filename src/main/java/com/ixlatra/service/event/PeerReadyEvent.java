/*
 * Pairs a remote peer with the connection info it became ready under. Both values are set only by
 * the constructor, because no setters exist, and toString prints the connection info before the
 * peer.
 */
package com.ixlatra.service.event;

import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.service.peer.PeerConnectInfo;

public class PeerReadyEvent implements IServiceEvent {

    private PeerConnectInfo peerConnectInfo;
    private RemotePeer peer;

    public PeerReadyEvent(RemotePeer peer, PeerConnectInfo peerConnectInfo) {
        this.peer = peer;
        this.peerConnectInfo = peerConnectInfo;
    }

    public RemotePeer getPeer() {
        return peer;
    }

    public PeerConnectInfo getPeerConnectInfo() {
        return peerConnectInfo;
    }

    @Override
    public String toString() {
        // The bracketed layout prints null fields as "null" rather than failing.
        StringBuilder builder = new StringBuilder();
        builder.append("PeerReadyEvent [peerConnectInfo=");
        builder.append(peerConnectInfo);
        builder.append(", peer=");
        builder.append(peer);
        builder.append("]");
        return builder.toString();
    }

}
