/*
 * A handshake message that carries the sender's PeerLocation (the inherited location field), a
 * target PeerLocation, a reflector address and an initial nonce. It converts these to and from
 * HandshakeMessage.IdentifierMessage. Each field is written only when non-null and read only when
 * present, so absent fields leave the current values untouched. On reading, each peer location is
 * rebuilt as a SecurePeerLocation when either transport field is present, and as a plain
 * PeerLocation otherwise. The concrete type then restores its own fields through fromProtobuf.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.google.protobuf.ByteString;

/**
 * IdentifierMessage2 message.
 */
public class IdentifierMessage2 extends PeerLocationMessage2 implements IIdentifierMessage, ISecureMessage,
    IProtobufSerializable {

    private static final long serialVersionUID = 5188509037564277290L;

    private Location reflectorAddress;
    private PeerLocation targetLocation;
    /**
     * Stored by reference by the constructor and zetInitialNonce; copying happens only at protobuf
     * conversion.
     */
    private byte[] initialNonce;

    public IdentifierMessage2() {
    }

    
    public IdentifierMessage2(PeerLocation location, Location reflectorAddress, PeerLocation targetLocation,
        byte[] handshakeNonce) {
        super(location);
        this.targetLocation = targetLocation;
        this.reflectorAddress = reflectorAddress;
        initialNonce = handshakeNonce;
    }

    public Location getReflectorAddress() {
        return reflectorAddress;
    }

    public void setReflectorAddress(Location reflectorAddress) {
        this.reflectorAddress = reflectorAddress;
    }

    public PeerLocation getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(PeerLocation targetLocation) {
        this.targetLocation = targetLocation;
    }

    public byte[] getInitialNonce() {
        return initialNonce;
    }

    /**
     * Setter for the nonce, also used by fromProtobuf.
     */
    public void zetInitialNonce(byte[] nonce) {
        this.initialNonce = nonce;
    }

    @Override
    public long getRemoteId() {
        // The remote type id is this class's serialVersionUID.
        return serialVersionUID;
    }

    @Override
    public com.google.protobuf.Message toProtobuf() {
        HandshakeMessage.IdentifierMessage.Builder b = HandshakeMessage.IdentifierMessage.newBuilder();
        if (location != null) {
            // The dynamic toProtobuf runs, so a SecurePeerLocation writes its transport fields
            // too.
            b.setLocation((CoreStructure.PeerLocation) location.toProtobuf());
        }
        if (targetLocation != null) {
            b.setTargetLocation((CoreStructure.PeerLocation) targetLocation.toProtobuf());
        }
        if (reflectorAddress != null) {
            b.setReflectorAddress((CoreStructure.Location) reflectorAddress.toProtobuf());
        }
        if (initialNonce != null) {
            // copyFrom takes a snapshot, so later edits to initialNonce do not reach the built
            // message.
            b.setInitialNonce(ByteString.copyFrom(initialNonce));
        }

        return b.build();
    }

    @Override
    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        if (message != null && (message instanceof HandshakeMessage.IdentifierMessage)) {
            HandshakeMessage.IdentifierMessage identifierMessage = (HandshakeMessage.IdentifierMessage) message;

            if (identifierMessage.hasLocation()) {
                CoreStructure.PeerLocation locProto = identifierMessage.getLocation();
                PeerLocation peerLocation = null;

                // Type selection works like this. SecurePeerLocation.toProtobuf always sets the
                // requestable field, so its output is rebuilt as a SecurePeerLocation even without
                // a key. Output from a plain PeerLocation has neither field, so it becomes a
                // PeerLocation.
                if (!locProto.hasTransportPublicKey() && !locProto.hasTransportPublicKeyRequestable()) {
                    peerLocation = new PeerLocation();
                } else {
                    peerLocation = new SecurePeerLocation();
                }

                // The chosen type's fromProtobuf runs, so for SecurePeerLocation the transport
                // fields are restored too.
                peerLocation.fromProtobuf(locProto);
                setLocation(peerLocation);
            }

            if (identifierMessage.hasTargetLocation()) {
                CoreStructure.PeerLocation locProto = identifierMessage.getTargetLocation();
                PeerLocation peerLocation = null;

                // Same type rule as for the sender location.
                if (!locProto.hasTransportPublicKey() && !locProto.hasTransportPublicKeyRequestable()) {
                    peerLocation = new PeerLocation();
                } else {
                    peerLocation = new SecurePeerLocation();
                }

                peerLocation.fromProtobuf(locProto);
                setTargetLocation(peerLocation);
            }

            if (identifierMessage.hasReflectorAddress()) {
                // The reflector is always a plain Location, filled by its own fromProtobuf.
                Location reflectorLoc = new Location();
                reflectorLoc.fromProtobuf(identifierMessage.getReflectorAddress());
                setReflectorAddress(reflectorLoc);
            }

            if (identifierMessage.hasInitialNonce()) {
                // toByteArray returns a fresh array, which the message then owns.
                zetInitialNonce(identifierMessage.getInitialNonce().toByteArray());
            }
        } else {
            // Null or a different protobuf type ends up here.
            throw new ProtoException("Could not deserialize IdentifierMessage2. " +
                "The incoming protobuf message is invalid.");
        }
    }
}
