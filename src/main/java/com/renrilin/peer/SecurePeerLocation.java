/*
 * Adds an optional transport public key and a requestable flag to PeerLocation, stored in the same
 * CoreStructure.PeerLocation protobuf. Each write method first takes the superclass message,
 * either toProtobuf or the utilStructureBuilder used by toCoreStructure, then sets the two
 * transport fields on it. fromProtobuf lets the superclass restore its fields and then reads the
 * transport fields. The requestable flag is set on every message this class writes. Readers such
 * as IdentifierMessage2 rely on that field's presence to rebuild a SecurePeerLocation rather than
 * a plain PeerLocation.
 */
package com.renrilin.peer;

import com.renrilin.crypto.X509PublicKey;
import com.renrilin.messaging.ILocation;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.google.protobuf.ByteString;

import java.io.Serializable;

/**
 * A SecurePeerLocation is a PeerLocation that also carries the peer's transport public key (if available) and a flag indicating whether
 * a transport public key can be requested.
 */
public class SecurePeerLocation extends PeerLocation implements Serializable, IProtobufSerializable {

    private static final long serialVersionUID = 3850622360750398266L;

    /**
     * The peer's 509-compliant encryption public key, if known. In some situations, this is not initially known
     */
    private X509PublicKey transportPublicKey;

    /**
     * Whether a transport public key can be requested from the peer.
     */
    private boolean transportPublicKeyRequestable;

    public SecurePeerLocation() {
        super();
    }

    public SecurePeerLocation(long peerId, ILocation location) {
        super(peerId, location);
    }

    public SecurePeerLocation(long peerId, String address, int port) {
        super(peerId, address, port);
    }

    /**
     * Goes through the PeerLocation copy constructor, so the key stays null and the flag false.
     * Overloads are chosen at compile time, so a SecurePeerLocation passed through a
     * PeerLocation-typed reference lands here and loses its transport fields.
     */
    public SecurePeerLocation(PeerLocation peerLocation) {
        super(peerLocation);
    }

    public SecurePeerLocation(SecurePeerLocation copy) {
        // The key is copied by reference, so the copy and the source share one X509PublicKey
        // instance.
        super(copy);
        this.transportPublicKey = copy.transportPublicKey;
        this.transportPublicKeyRequestable = copy.transportPublicKeyRequestable;
    }

    public X509PublicKey getTransportPublicKey() {
        return transportPublicKey;
    }

    public void setTransportPublicKey(X509PublicKey transportPublicKey) {
        this.transportPublicKey = transportPublicKey;
    }

    public boolean isTransportPublicKeyRequestable() {
        return transportPublicKeyRequestable;
    }

    public void setTransportPublicKeyRequestable(boolean transportPublicKeyRequestable) {
        this.transportPublicKeyRequestable = transportPublicKeyRequestable;
    }

    /****************************************************************************************
     * IProtobufSerializable implementation overrides
     *
     * NOTE: The SecurePeerLocation object uses the same CoreStructure PeerLocation proto as its superclass, extended with the
     * transport public key fields.
     ****************************************************************************************/
    
    @Override
    public com.google.protobuf.Message toProtobuf() {
        // Seeds the builder with every field PeerLocation.toProtobuf wrote, including the nested
        // location and lastActivity.
        CoreStructure.PeerLocation.Builder builder = CoreStructure.PeerLocation.newBuilder((CoreStructure.PeerLocation) super.toProtobuf());
        
        if (transportPublicKey != null) {
            // ByteString.copyFrom copies the bytes, so later changes to the key's array do not
            // alter the built message.
            builder.setTransportPublicKey(ByteString.copyFrom(transportPublicKey.array()));
        }
        // Always written, even when false. This makes hasTransportPublicKeyRequestable true on
        // anything this class produces.
        builder.setTransportPublicKeyRequestable(transportPublicKeyRequestable);

        // Runs only when assertions are enabled. It checks that all required protobuf fields are
        // set.
        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        // The check comes before the cast, so null or a different message type fails with this
        // exception instead of a ClassCastException.
        if (message == null || (!(message instanceof CoreStructure.PeerLocation))) {
            throw new ProtoException("Could not deserialize " + getClass().getName() + 
                ". The incoming protobuf message is invalid.");
        }

        CoreStructure.PeerLocation peerLoc = (CoreStructure.PeerLocation) message;

        //Note: super.fromProtobuf unpacks the fields held by the super classes.
        super.fromProtobuf(peerLoc);
        
        if (peerLoc.hasTransportPublicKey()) {
            // When the message has no key, the current transportPublicKey is left as it was rather
            // than cleared.
            transportPublicKey = new X509PublicKey(peerLoc.getTransportPublicKey().toByteArray());
        }
        // An absent flag reads as the protobuf default.
        transportPublicKeyRequestable = peerLoc.getTransportPublicKeyRequestable();
    }

    @Override
    public com.google.protobuf.Message toCoreStructure() {
        // Matches toProtobuf field for field, but the base comes from utilStructureBuilder, whose
        // nested location is produced by Location.toCoreStructure.
        CoreStructure.PeerLocation.Builder builder = utilStructureBuilder(); 
        if (transportPublicKey != null) {
            ByteString keyString = ByteString.copyFrom(transportPublicKey.array());
            builder.setTransportPublicKey(keyString);
        }
        builder.setTransportPublicKeyRequestable(transportPublicKeyRequestable);
        return builder.build();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the transport fields are hashed. Objects that are equal share these fields, so
        // equal objects still get equal hashes.
        result = prime * result + ((transportPublicKey == null) ? 0 : transportPublicKey.hashCode());
        // 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
        result = prime * result + (transportPublicKeyRequestable ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The base class decides equality of the inherited fields first; only then are the
        // transport fields compared.
        if (!super.equals(obj)) {
            return false;
        }
        // An exact class match is required, so a PeerLocation and a SecurePeerLocation never
        // compare equal here.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SecurePeerLocation other = (SecurePeerLocation) obj;
        if (transportPublicKey == null) {
            if (other.transportPublicKey != null) {
                return false;
            }
        } else if (!transportPublicKey.equals(other.transportPublicKey)) {
            return false;
        }
        if (transportPublicKeyRequestable != other.transportPublicKeyRequestable) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The key is shown when present; otherwise ", pbKRequestable=true" appears only when the
        // flag is set. An example is "[[42@addr], transportPbK=...]".
        return "[" + super.toString()
            + ((transportPublicKey != null) ? ", transportPbK=" + transportPublicKey
                : transportPublicKeyRequestable ? ", pbKRequestable=true" : "") + "]";
    }
}
