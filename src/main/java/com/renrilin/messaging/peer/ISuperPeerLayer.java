/*
 * Adds super-peer operations to IPeerLayer. LocatorAgent calls locatePeer when a peer is not found
 * locally, and the reply arrives separately as a found or not-found message.
 */
package com.renrilin.messaging.peer;

import com.renrilin.messaging.IMessage;
import com.renrilin.peer.exception.PeerException;

public interface ISuperPeerLayer extends IPeerLayer
{
    void peerAuthorized(long guid) throws PeerException;
    void proxyMessage(long remotePeerGuid, IMessage message) throws PeerException;
    void broadcastMessage(IMessage message) throws PeerException;
    void locatePeer(long peerId, long remoteGuid) throws PeerException;
    void clearPeerCache();
    PeerConnectStateCache getPeerCache();
    long getSuperPeerGuidForClient(long clientGuid);
}
