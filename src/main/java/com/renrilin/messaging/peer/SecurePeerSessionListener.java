/*
 * Replaces the identity request sent when a peer session opens with a handshake for peers that are
 * not direct. Such a request carries this layer's identity location, the target's location, the
 * reflector's external address and an optional nonce from the handshake provider. The message is
 * sent as a protobuf IdentifierMessage or as the legacy IdentifierMessage2, depending on the
 * session's header mode, and send failures are logged rather than thrown.
 */
package com.renrilin.messaging.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.IPeerIdentityHandshakeProvider;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.message.IdentifierMessage2;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.google.protobuf.ByteString;

public class SecurePeerSessionListener extends PeerSessionListener {

    private static final Logger log = LoggerFactory.getLogger(SecurePeerSessionListener.class);

    private final IPeerIdentityHandshakeProvider peerIdentityProvider;

    public SecurePeerSessionListener(PeerLayer layer, IPeerIdentityHandshakeProvider peerIdentityProvider) {
        super(layer);
        this.peerIdentityProvider = peerIdentityProvider;
    }

    @Override
    protected final void requestPeerIdentity(Session session, RemotePeer remote) {
        // Direct remotes keep the parent's identity exchange, and nothing below is sent for them.
        if (remote.isDirect()) {
            super.requestPeerIdentity(session, remote); //back to the standard process
            return;
        }

        //go through the new handshake protocol
        Location reflectorLocation = null;
        IMessage msg = null;
        // The reflector address is optional: without a reflector on the layer it stays null and is
        // left out of either message form.
        if (layer.getReflector() != null) {
            reflectorLocation = layer.getReflector().getExternalLocation();
        }
        // Any failure while building or sending is caught below and only logged, so the caller
        // gets no sign that the identity request was not sent.
        try {
            PeerLocation pl = layer.getIdentityLocation();

            byte[] nonce = null;
            // A nonce is requested only for remotes that claim to be servers, keyed by their guid
            // and this session's id. A null result is tolerated and just leaves the nonce out.
            if (remote.isClaimedServer()) {
                nonce = peerIdentityProvider.generateInitialNonce(remote.getGuid(), session.getSessionId());
                if (nonce == null) {
                    log.info("HANDSHAKE:: Failed to generate initial nonce for {}. Note, this isn't always a problem.", remote.getGuid());
                }
            } else {
                log.debug("HANDSHAKE:: Skipping nonce generation for non-node (guid={}) outgoing connection", remote.getGuid());
            }

            //send our details to the other side of this peer
            if (session.isUsingProtoMoverHeaders()) {
                // Protobuf fields are set only for non-null values, so every part of the message
                // is optional on this path.
                HandshakeMessage.IdentifierMessage.Builder builder = HandshakeMessage.IdentifierMessage.newBuilder();
                if (pl != null) {
                    builder.setLocation((CoreStructure.PeerLocation) pl.toProtobuf());
                }
                if (remote.getLocation() != null) {
                    builder.setTargetLocation((CoreStructure.PeerLocation) remote.getLocation().toProtobuf());
                }
                if (reflectorLocation != null) {
                    builder.setReflectorAddress((CoreStructure.Location) reflectorLocation.toProtobuf());
                }
                if (nonce != null) {
                    builder.setInitialNonce(ByteString.copyFrom(nonce));
                }
                log.debug("HANDSHAKE:: Starting handshake with guid {} using proto", remote.getGuid());
                msg = ProtoFactory.wrapMessage(builder.build());
            } else {
                log.debug("HANDSHAKE:: Starting handshake with guid {} using legacy", remote.getGuid());
                // The legacy message takes the same four values positionally, and any of them may
                // be null.
                msg = new IdentifierMessage2(pl, reflectorLocation, remote.getLocation(), nonce);
            }
			session.sendMessage(msg);
        } catch (MessagingClosed e) {
            log.warn("PC:: MessagingClosed while sending IdentifierMessage2+nonce to {}", remote);
        } catch (Exception e) {
            log.warn("PC:: Unable to send IdentifierMessage+nonce - remote={}", remote, e);
        }
    }

}
