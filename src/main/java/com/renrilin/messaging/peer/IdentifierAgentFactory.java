package com.renrilin.messaging.peer;

import com.renrilin.messaging.security.IPeerIdentityHandshakeProvider;

/**
 * Factory interface to create the appropriate identifier agent for the server and client
 *
 */
public interface IdentifierAgentFactory {
	/**
	 * Each implementation decides whether it needs the handshake provider; the client factory
	 * ignores it.
	 */
	IPeerAgent create(PeerLayer peerLayer, IPeerIdentityHandshakeProvider handshake);
}
