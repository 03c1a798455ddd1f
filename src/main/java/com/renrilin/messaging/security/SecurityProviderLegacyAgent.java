/*
 * Receives the legacy (non-proto) handshake messages for a session and forwards each to the shared
 * SecurityProvider, chosen by the receiveMessage overload that matches the message type. The ready
 * message branches on whether the remote peer claims to be a server. The public key request, both
 * initialized variants and the 128 request are passed straight through. A legacy public key
 * response or finished message is treated as an error and reported through
 * SecurityProvider.handleException instead of being processed.
 */
package com.renrilin.messaging.security;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.peer.RemotePeer;

public class SecurityProviderLegacyAgent {

    private static final Logger log = LoggerFactory.getLogger(SecurityProviderLegacyAgent.class, "SP:: ");

    private final SecurityProvider securityProvider;

    SecurityProviderLegacyAgent(SecurityProvider securityProvider) {
        this.securityProvider = securityProvider;
    }

    @MessageSources(PeerEntity.ENDPOINT)
    public void receiveMessage(SecurityProviderReadyMessage message) {
        Session session = message.getSession();
        log.debug("Legacy Ready message received. {}", session);
        // A peer claiming to be a server gets API version negotiation. Any other peer, including a
        // session with no remote peer, is sent the message serialization scheme instead.
        if (shouldNegotiateApiVersion(session)) {
            log.debug("Negotiating API Version. {}", session);
            securityProvider.negotiateApiVersion(session);
        } else {
            log.debug("Sending Message Serialization Scheme. {}", session);
            securityProvider.sendMessageSerializationScheme(session);
        }
    }

    boolean shouldNegotiateApiVersion(Session session) {
        RemotePeer peer = session.getRemotePeer();
        return peer != null && peer.isClaimedServer();
    }

    public void receiveMessage(PublicKeyRequestMessage message) {
        securityProvider.handlePublicKeyRequest(message.getSession());
    }

    public void receiveMessage(PublicKeyResponseMessage message) {
        // No provider handler is called here. The session, a new MessageException and the stage
        // label go to the static handleException, which deals with the failure.
        String msg = "Using legacy handshake while acting as a remote peer (client), should be talking protos only";
        SecurityProvider.handleException(message.getSession(), new MessageException(msg), "initializingExchange w/ PbK");
    }

    public void receiveMessage(SecurityProviderInitializedMessage message) {
        securityProvider.handleSecurityProviderInitialized128(
                message.getSession(),
                message.getPublicKeyEncryptedPackage(),
                message.getSymetricEncryptedHandshakeHash());
    }

    public void receiveMessage(SecurityProviderInitialized256Message message) {
        securityProvider.handleSecurityProviderInitialized256(message.getSession(),
                message.getPublicKeyEncryptedPackage(),
                message.getSymetricEncryptedHandshakeHash());
    }

    public void receiveMessage(SecurityProviderRequest128Message message) {
        securityProvider.handleSecurityProvider128Request(message.getSession());
    }

    public void receiveMessage(SecurityProviderFinishedMessage message) {
        String msg = "Using legacy handshake while acting as a remote peer (client), should be talking protos only";
        SecurityProvider.handleException(message.getSession(), new MessageException(msg), "completingExchange");
    }
}
