/*
 * Receives the protobuf forms of the security handshake messages. Each handler takes the session
 * from the ProtoWrapper, converts ByteString fields to byte arrays and calls the matching
 * SecurityProvider handler. Unlike the legacy agent, it processes public key responses and
 * finished messages rather than rejecting them. Only the ready handler catches exceptions itself;
 * the others let them propagate to the caller.
 */
package com.renrilin.messaging.security;

import com.renrilin.crypto.SymmetricAlgorithm;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.protos.shared.connect.SecurityMessages;
import com.renrilin.protos.shared.connect.SecurityStructure;

public class SecurityProviderProtoAgent {
    private static final Logger log = LoggerFactory.getLogger(SecurityProviderProtoAgent.class);

    private final SecurityProvider securityProvider;

    SecurityProviderProtoAgent(SecurityProvider securityProvider) {
        this.securityProvider = securityProvider;
    }

    public void receiveMessage(ProtoWrapper protoMessage, SecurityMessages.SecurityProviderReady securityProviderReadyMessage) {
        Session session = protoMessage.getSession();
        // Both session settings are applied before the try block, so they stay in place even if
        // reading the message or the provider call throws.
        session.put("SESSION_PUBLIC_KEY_REQUEST_ALLOWED", Boolean.TRUE);
        session.setUsingProtoMoverHeaders(true);
        try {
            // The cast keeps only the low 8 bits of the version, so 3 stays 3 while 200 would
            // become -56.
            byte remoteProtocolVersion = (byte) securityProviderReadyMessage.getProtocolVersion();
            SecurityStructure.SymmetricAlgorithmID algorithmId = securityProviderReadyMessage.getAlgorithmId();
            // The looked-up algorithm is used only for the log line. The provider receives the raw
            // id number, also truncated to a byte.
            SymmetricAlgorithm algorithm = SymmetricAlgorithm.fromId((byte) algorithmId.getNumber());
            log.debug("SP:: Ready message received. {}, {}", algorithm, session);
            byte[] serverRandom = securityProviderReadyMessage.getServerRandom().toByteArray();
            securityProvider.handleSecurityProviderReady(session, remoteProtocolVersion, (byte) algorithmId.getNumber(), serverRandom);
        } catch (Exception e) {
            SecurityProvider.handleException(session, e, "initializingExchange");
        }
    }

    public void receiveMessage(ProtoWrapper wrapper, SecurityMessages.PublicKeyRequest publicKeyRequest) {
        securityProvider.handlePublicKeyRequest(wrapper.getSession());
    }

    public void receiveMessage(ProtoWrapper protoMessage, SecurityMessages.PublicKeyResponse pkResponse) {
        Session session = protoMessage.getSession();
        byte[] publicKeyBytes = pkResponse.getPublicKey().toByteArray();
        securityProvider.handlePublicKeyResponse(session, publicKeyBytes);
    }

    public void receiveMessage(ProtoWrapper protoMessage, SecurityMessages.SecurityProviderInitialized secInitMessage) {
        // Both fields are copied out of the protobuf message as new arrays before the 128-bit
        // handler runs.
        securityProvider.handleSecurityProviderInitialized128(protoMessage.getSession(), secInitMessage.getPublicKeyEncryptedPackage().toByteArray(), secInitMessage.getSymmetricEncryptedHandshakeHash().toByteArray());
    }

    public void receiveMessage(ProtoWrapper protoMessage, SecurityMessages.SecurityProviderInitialized256 secInitMessage) {
        securityProvider.handleSecurityProviderInitialized256(protoMessage.getSession(), secInitMessage.getPublicKeyEncryptedPackage().toByteArray(), secInitMessage.getSymmetricEncryptedHandshakeHash().toByteArray());
    }

    public void receiveMessage(ProtoWrapper protoMessage, SecurityMessages.SecurityProviderFinished secFinished) {
        Session session = protoMessage.getSession();
        securityProvider.handleServerProviderFinished(session, secFinished.getSymmetricEncryptedHandshakeHash().toByteArray());
    }

    public void receiveMessage(ProtoWrapper protoMessage, SecurityMessages.SecurityProviderRequest128 secRequest128) {
        securityProvider.handleSecurityProvider128Request(protoMessage.getSession());
    }

}
