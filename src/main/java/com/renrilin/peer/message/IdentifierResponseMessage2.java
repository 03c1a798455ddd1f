/*
 * The response side of the identifier handshake. It carries the responder's PeerLocation, a
 * reflector address and a duplicate flag, and converts them to and from
 * HandshakeMessage.IdentifierResponseMessage. toHandshakeResponse builds a
 * NodeIdentityHandshakeResponse from the same fields plus a compound nonce supplied by the caller;
 * it uses toCoreStructure where the other path uses toProtobuf. The compoundNonce field is held
 * only through its getter and setter and is not part of either protobuf conversion.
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
 * IdentifierResponseMessage message.
 */
public class IdentifierResponseMessage2 extends PeerLocationMessage2 implements ISecureMessage, IIdentifierMessage,
    IProtobufSerializable {

    private static final long serialVersionUID = -4062795405846676825L;
    /**
     * Defaults to false and is written on every toProtobuf.
     */
    private boolean isDuplicate = false;
    private Location reflectorAddress;
    /**
     * Transient, so Java serialization skips it. toHandshakeResponse takes its nonce as an
     * argument instead of reading this field.
     */
    private transient byte[] compoundNonce;

    public IdentifierResponseMessage2() {
    }

    public IdentifierResponseMessage2(PeerLocation location) {
        super(location);
    }

    public Location getReflectorAddress() {
        return reflectorAddress;
    }

    public void setReflectorAddress(Location reflectorAddress) {
        this.reflectorAddress = reflectorAddress;
    }

    public boolean isDuplicate() {
        return isDuplicate;
    }

    public void setDuplicate(boolean duplicate) {
        isDuplicate = duplicate;
    }

    public byte[] getCompoundNonce() {
        return compoundNonce;
    }

    public void setCompoundNonce(byte[] compoundNonce) {
        this.compoundNonce = compoundNonce;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prefixes the duplicate flag, for example "true:" followed by the superclass text.
        return new StringBuilder(isDuplicate + ":" + super.toString()).toString();
    }

    @Override
    public com.google.protobuf.Message toProtobuf() {
        HandshakeMessage.IdentifierResponseMessage.Builder b = HandshakeMessage.IdentifierResponseMessage.newBuilder();
        if (location != null) {
            b.setLocation((CoreStructure.PeerLocation) location.toProtobuf());
        }
        if (reflectorAddress != null) {
            b.setReflectorAddress((CoreStructure.Location) reflectorAddress.toProtobuf());
        }
        // Always set, so a reader sees hasIsDuplicate true on anything this method produced.
        b.setIsDuplicate(isDuplicate);

        return b.build();
    }

    @Override
    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        if (message != null && (message instanceof HandshakeMessage.IdentifierResponseMessage)) {
            HandshakeMessage.IdentifierResponseMessage identifierMessage = (HandshakeMessage.IdentifierResponseMessage) message;

            if (identifierMessage.hasLocation()) {
                CoreStructure.PeerLocation locProto = identifierMessage.getLocation();
                PeerLocation peerLocation = null;

                // The location becomes a SecurePeerLocation when either transport field is
                // present, otherwise a plain PeerLocation.
                if (!locProto.hasTransportPublicKey() && !locProto.hasTransportPublicKeyRequestable()) {
                    peerLocation = new PeerLocation();
                } else {
                    peerLocation = new SecurePeerLocation();
                }

                peerLocation.fromProtobuf(locProto);
                setLocation(peerLocation);
            }

            if (identifierMessage.hasReflectorAddress()) {
                Location loc = new Location();
                loc.fromProtobuf(identifierMessage.getReflectorAddress());
                setReflectorAddress(loc);
            }

            // An absent flag keeps the current value instead of resetting it to false.
            if (identifierMessage.hasIsDuplicate()) {
                isDuplicate = identifierMessage.getIsDuplicate();
            }
        } else {
            throw new ProtoException("Could not deserialize IdentifierResponseMessage2. " +
                "The incoming protobuf message is invalid.");
        }
    }

    /**
     * Requires location and compoundNonce to be non-null: both are dereferenced without checks,
     * and copyFrom copies the nonce bytes.
     */
    public HandshakeMessage.NodeIdentityHandshakeResponse toHandshakeResponse(byte[] compoundNonce) {
        HandshakeMessage.NodeIdentityHandshakeResponse.Builder builder = HandshakeMessage.NodeIdentityHandshakeResponse.newBuilder();
        builder.setCompoundNonce(ByteString.copyFrom(compoundNonce));
        builder.setIsDuplicate(isDuplicate);
        // toCoreStructure dispatches on the runtime type, so a SecurePeerLocation adds its
        // transport fields on top of utilStructureBuilder.
        builder.setLocation((CoreStructure.PeerLocation) location.toCoreStructure());

        if (reflectorAddress != null) {
            // Only the reflector is optional in this response.
            builder.setReflectorAddress((CoreStructure.Location) reflectorAddress.toCoreStructure());
        }

        return builder.build();
    }

}
