package com.renrilin.messaging.peer;

import com.renrilin.messaging.security.IPeerIdentityHandshakeProvider;

public class ClientIdentifierAgentFactory implements IdentifierAgentFactory {

    /**
     * The purpose of this agent is to instantiate a connected type of remote peer (peers connected by us, not peers
     * connected to us).
     */
    @Override
    public IPeerAgent create(PeerLayer peerLayer, IPeerIdentityHandshakeProvider handshake) {
        // The handshake provider is not used by this agent.
        return new ClientIdentifierAgent(peerLayer);
    }
}
