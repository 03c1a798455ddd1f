/*
 * Describes one peer as seen by a plan: its computer guid, optional cluster and destination guids,
 * public and private locations, transport public key and peer type. Every field is final and is
 * set once by the constructor. Equality and hashing use only the guid, cluster guid, destination
 * guid and peer type. So peers that differ only in locations or transport key are equal, and
 * hash-based sets and maps treat them as duplicates.
 */
package com.renrilin.service.plan;

import com.renrilin.crypto.X509PublicKey;
import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.NodeGuid;
import com.renrilin.messaging.ILocation;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure;

import java.io.Serializable;

/**
 * describes a PeerNode as used for a given Plan
 */
public class PlanPeer implements Serializable {
    private static final long serialVersionUID = 288473387275943248L;

    // ComputerGuid of the peer (serves as the NodeGuid for storage peers)
    private final ComputerGuid guid;

    /**
     * May be null; PlanNetworkProtoAdapter leaves it null when the proto has no cluster guid.
     */
    private final ClusterGuid clusterGuid;

    private final DestinationGuid destinationGuid;

    /**
     * Either location may be null, because the adapter returns null for a proto location without
     * an address.
     */
    private final ILocation publicLocation;
    private final ILocation privateLocation;

    // the transport public key of the peer
    private final X509PublicKey transportPublicKey;

    private final PlanAdministrationStructure.PeerType peerType;

    public PlanPeer(ComputerGuid guid, ClusterGuid clusterGuid, DestinationGuid destinationGuid,
                    ILocation publicLocation,
                    ILocation privateLocation, X509PublicKey transportPublicKey,
                    PlanAdministrationStructure.PeerType peerType) {
        this.guid = guid;
        this.clusterGuid = clusterGuid;
        this.destinationGuid = destinationGuid;
        this.publicLocation = publicLocation;
        this.privateLocation = privateLocation;
        this.transportPublicKey = transportPublicKey;
        this.peerType = peerType;
    }

    public ComputerGuid getGuid() {
        return guid;
    }

    /**
     * Only STORAGE peers get a node guid, taken from the computer guid. For example, a STORAGE
     * peer with guid 42 yields NodeGuid 42, while any other or a null peer type yields null.
     */
    public NodeGuid getNodeGuid() {
        return (peerType == PlanAdministrationStructure.PeerType.STORAGE) ? NodeGuid.of(getGuid().asPrimitive()) : null;
    }

    public ClusterGuid getClusterGuid() {
        return clusterGuid;
    }

    public DestinationGuid getDestinationGuid() {
        return destinationGuid;
    }

    public ILocation getPublicLocation() {
        return publicLocation;
    }

    public ILocation getPrivateLocation() {
        return privateLocation;
    }

    public X509PublicKey getTransportPublicKey() {
        return transportPublicKey;
    }

    public PlanAdministrationStructure.PeerType getPeerType() {
        return peerType;
    }

    /**
     * Uses the same four fields as equals, which keeps hashCode consistent with it. A null field
     * contributes 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((guid == null) ? 0 : guid.hashCode());
        result = prime * result + ((clusterGuid == null) ? 0 : clusterGuid.hashCode());
        result = prime * result + ((destinationGuid == null) ? 0 : destinationGuid.hashCode());
        result = prime * result + ((peerType == null) ? 0 : peerType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PlanPeer other = (PlanPeer) obj;
        if (guid == null) {
            if (other.guid != null) {
                return false;
            }
        } else if (!guid.equals(other.guid)) {
            return false;
        }
        if (clusterGuid == null) {
            if (other.clusterGuid != null) {
                return false;
            }
        } else if (!clusterGuid.equals(other.clusterGuid)) {
            return false;
        }
        if (destinationGuid == null) {
            if (other.destinationGuid != null) {
                return false;
            }
        } else if (!destinationGuid.equals(other.destinationGuid)) {
            return false;
        }
        // Enum constants are singletons, so comparing by identity is enough here and also handles
        // null.
        if (peerType != other.peerType) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Unlike equals, this includes the locations and the transport key, so two equal peers can
        // print differently.
        return "PlanPeer [guid=" + guid + ", clusterGuid=" + clusterGuid
                + ", destinationGuid=" + destinationGuid + ", publicLocation="
                + publicLocation + ", privateLocation=" + privateLocation
                + ", transportPublicKey=" + transportPublicKey + ", peerType="
                + peerType + "]";
    }

}
