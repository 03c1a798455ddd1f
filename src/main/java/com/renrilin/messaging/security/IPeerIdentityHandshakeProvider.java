package com.renrilin.messaging.security;

import com.renrilin.messaging.peer.RemotePeer;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;

public interface IPeerIdentityHandshakeProvider {

    /**
     * Returns the identity of the peer with the given node ID
     *
     * @param remoteGuid The node ID of the peer whose identity is requested
     * @return The identity of the peer
     */
    PeerEntity getPeerIdentity(long remoteGuid);

    /**
     * Generates the initial nonce for the client -> server handshake.
     *
     * @param localGuid The node ID of the local peer
     * @param remoteGuid The node ID of the remote peer
     * @return the initial nonce
     */
    byte[] generateInitialNonce(long localGuid, long remoteGuid);

    /**
     * Generates a compound nonce from the given nonce and stores the newly generated nonce so it can be checked
     * later in the handshake.
     *
     * @param localGuid The node ID of the local peer
     * @param remoteGuid The node ID of the remote peer
     * @param nonce The nonce received from the remote peer
     * @return The compound nonce
     */
    byte[] generateCompoundNonceAndStoreNewNonce(long localGuid, long remoteGuid, byte[] nonce);

    /**
     * Checks a compound nonce received from the remote peer.
     *
     * @param localGuid The node ID of the local peer
     * @param remoteGuid The node ID of the remote peer
     * @param nonce The compound nonce
     * @return The nonce extracted from the compound nonce
     */
    byte[] checkCompoundNonce(long localGuid, long remoteGuid, byte[] nonce);

    /**
     * Checks the final nonce of the handshake.
     *
     * @param localGuid The node ID of the local peer
     * @param remoteGuid The node ID of the remote peer
     * @param nonce The final nonce
     * @return true if the handshake is verified, false otherwise
     */
    boolean checkFinalNonce(long localGuid, long remoteGuid, byte[] nonce);

    /**
     * Syncs the node's information with the remote peer at the given guid.
     *
     * @param remoteGuid The node ID of the remote peer
     */
    void syncNodeInformation(long remoteGuid);

    /**
     * Returns all saved nonces for the passed guid. Used only for testing.
     *
     * @param guid The node ID whose nonces to return
     * @return A collection of the saved nonces
     */
    @VisibleForTesting
    Collection<byte[]> getSavedNoncesForGuid(long guid);

    void setPeerReconnectableFlag(RemotePeer remote);
}
