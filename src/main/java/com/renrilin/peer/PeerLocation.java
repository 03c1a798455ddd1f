/*
 * Extends Location with a peer id, a last-activity time and a server flag, and maps all of it to
 * and from a CoreStructure.PeerLocation protobuf in which the base address and port sit nested as
 * the location field. There are two write paths: toProtobuf builds from Location.toProtobuf, and
 * toCoreStructure builds from utilStructureBuilder, which uses Location.toCoreStructure.
 * fromProtobuf and fromCoreStructure read the same message type back. Subclasses such as
 * SecurePeerLocation start from either path's result and add their own fields before building.
 */
package com.renrilin.peer;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;

import java.io.Serializable;
import java.util.Date;

public class PeerLocation extends Location implements Serializable, IProtobufSerializable {
    private static final long serialVersionUID = -1L;

    private long peerId;

    /**
     * Stamped with the construction time; deserialization replaces it with a Date built from the
     * stored milliseconds.
     */
    private Date lastActivity = new Date();

    /**
     * Backs isServer and setServer, and is written to the protobuf host field.
     */
    private boolean host;

    public PeerLocation() {
        super();
    }

    public PeerLocation(long peerId, ILocation location) {
        // Takes only the address and port from the given location.
        this(peerId, location.getAddress(), location.getPort());
    }

    public PeerLocation(PeerLocation copy) {
        // lastActivity is not copied, so the copy carries its own construction time.
        this(copy.peerId, copy.getAddress(), copy.getPort());
        this.host = copy.host;
    }

    public PeerLocation(long peerId, String address, int port) {
        super(address, port);
        this.peerId = peerId;
    }

    public void setPeerId(long peerId) {
        this.peerId = peerId;
    }

    public long getPeerId() {
        return peerId;
    }

    public Date getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    public boolean isServer() {
        return host;
    }

    public void setServer(boolean server) {
        this.host = server;
    }

    @Override
    public String toString() {
        // For peer id 42 with host set, this gives "[42@" plus getFullAddress() plus "(server)]".
        return "[" + peerId + "@" + getFullAddress() + (host ? "(server)" : "") + "]";
    }

    @Override
    public com.google.protobuf.Message toProtobuf() {
        CoreStructure.PeerLocation.Builder b = CoreStructure.PeerLocation.newBuilder();
        // super.toProtobuf yields the Location message, which is nested rather than merged.
        b.setLocation((CoreStructure.Location)super.toProtobuf());
        b.setPeerId(peerId);
        b.setHost(host);

        // A null lastActivity leaves the field unset instead of writing a time.
        if (lastActivity != null)
            b.setLastActivity(lastActivity.getTime());

        return b.build();
    }

    @Override
    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        if (message != null && (message instanceof CoreStructure.PeerLocation)) {
            CoreStructure.PeerLocation peerMessage = (CoreStructure.PeerLocation) message;
            if (peerMessage.getLocation() != null)
                super.fromProtobuf(peerMessage.getLocation());
            setPeerId(peerMessage.getPeerId());
            setServer(peerMessage.getHost());
            // The stored value is epoch milliseconds, matching the getTime() written on the way
            // out.
            setLastActivity(new Date(peerMessage.getLastActivity()));
        } else {
            throw new ProtoException("Could not deserialize PeerLocation. The incoming protobuf message is invalid.");
        }
    }

    /**
     * Returns a partially-built protobuf PeerLocation builder. This is mostly useful for subclasses to provide a partially-build message structure
     * for further manipulation.
     */
    protected CoreStructure.PeerLocation.Builder utilStructureBuilder() {
        CoreStructure.PeerLocation.Builder builder = CoreStructure.PeerLocation
            .newBuilder();
        // This calls Location's toCoreStructure directly. Calling the overridable toCoreStructure
        // here would re-enter SecurePeerLocation.toCoreStructure, which calls this builder again
        // without end.
        builder.setLocation((CoreStructure.Location) super.toCoreStructure());
        builder.setPeerId(peerId);
        builder.setHost(host);
        builder.setLastActivity(lastActivity.getTime());

        return builder;
    }

    @Override
    public com.google.protobuf.Message toCoreStructure() {
        // Subclasses reuse the same builder and add fields before building.
        return utilStructureBuilder().build();
    }

    /**
     * Restores the nested address and port, peer id, server flag and last activity.
     */
    public void fromCoreStructure(com.google.protobuf.Message message) throws ProtoException {
        if (message != null && (message instanceof CoreStructure.PeerLocation)) {
            CoreStructure.PeerLocation peerLoc = (CoreStructure.PeerLocation) message;
            // The nested location goes through the inherited fromUtilStructure, which pairs with
            // the toCoreStructure path above.
            fromUtilStructure(peerLoc.getLocation());
            setPeerId(peerLoc.getPeerId());
            setServer(peerLoc.getHost());
            setLastActivity(new Date(peerLoc.getLastActivity()));
        } else {
            throw new ProtoException(
                "Could not deserialize SecurePeerLocation. The incoming protobuf message is invalid.");
        }
    }
}
