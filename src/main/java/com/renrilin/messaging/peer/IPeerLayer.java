package com.renrilin.messaging.peer;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.messaging.IMessage;
import com.renrilin.peer.exception.PeerException;

/**
 * Dispatches messages to peers.
 *
 */
public interface IPeerLayer {
    /**
     * The guid that identifies this peer.
     */
    long getGuid();

    /**
     * The current group managed by a peer. The group provides information
     * on how to get messages to other peers.
     */
    PeerGroup getPeerGroup();

    /**
     * Sends a message to a peer.
     */
    boolean sendMessage(ComputerGuid guid, IMessage message) throws PeerException;

    /**
     * Sends a message to a peer
     */
    boolean sendMessage(long guid, IMessage message) throws PeerException;

    /**
     * Close this peer.
     */
    void close();

    /**
     * Log
     */
    public void log();

    /**
     * Log Statistical Info
     */
    void logStats();
}
