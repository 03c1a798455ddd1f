/*
 * Holds one plan's peers, indexed by computer guid, together with the destination guids that offer
 * the plan. The constructor copies the given sets, and nothing shown changes them afterwards.
 * getPeers and getDestinationGuids return fresh copies, so callers cannot alter the internal state
 * through them. The destination and cluster lookups scan a copy of the peers and return the first
 * match in HashMap iteration order.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.PlanIdentifier;
import com.renrilin.utils.LangUtils;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * PeerNetwork containing peers for a given plan
 */
public class PlanPeerNetwork implements PlanIdentifier, Serializable {
    private static final long serialVersionUID = -7987385308975419074L;

    private final PlanUid planUid;

    /**
     * Keyed by PlanPeer.getGuid. If two given peers share a guid, only the one put last remains.
     */
    private final Map<ComputerGuid, PlanPeer> peerMap = new HashMap<ComputerGuid, PlanPeer>();

    /**
     * A LinkedHashSet keeps the iteration order of the set passed to the constructor.
     */
    private Set<DestinationGuid> destinationGuids = new LinkedHashSet<DestinationGuid>();

    public PlanPeerNetwork(PlanUid planUid, Set<PlanPeer> peers, Set<DestinationGuid> destinationGuids) {
        // A null plan uid makes Guava's checkNotNull throw NullPointerException before any field
        // is set.
        Preconditions.checkNotNull(planUid);
        this.planUid = planUid;

        if (LangUtils.hasElements(destinationGuids)) {
            this.destinationGuids.addAll(destinationGuids);
        }

        if (LangUtils.hasElements(peers)) {
            for (PlanPeer peer : peers) {
                peerMap.put(peer.getGuid(), peer);
            }
        }
    }

    @Override
    public PlanUid getPlanUid() {
        return planUid;
    }

    /**
     * Returns a new set each time, so lookups that call it copy every peer once per call.
     */
    public Set<PlanPeer> getPeers() {
        return new LinkedHashSet<PlanPeer>(peerMap.values());
    }

    public boolean isEmpty() {
        return peerMap.isEmpty();
    }

    public PlanPeer getPlanPeer(ComputerGuid guid) {
        return peerMap.get(guid);
    }

    /**
     * When several peers share the destination, the one returned depends on HashMap order, not on
     * the order the peers were added.
     */
    public PlanPeer getPlanPeerForDestination(DestinationGuid destinationGuid) {
        for (PlanPeer peer : getPeers()) {
            if (destinationGuid.equals(peer.getDestinationGuid())) {
                return peer;
            }
        }
        return null;
    }

    /**
     * Picks a peer by cluster guid with the same linear scan and the same order dependence as the
     * destination lookup.
     */
    public PlanPeer getPlanPeerForCluster(ClusterGuid clusterGuid) {
        for (PlanPeer peer : getPeers()) {
            if (clusterGuid.equals(peer.getClusterGuid())) {
                return peer;
            }
        }
        return null;
    }

    public Set<DestinationGuid> getDestinationGuids() {
        return new LinkedHashSet<DestinationGuid>(destinationGuids);
    }

    /**
     * Hashes the same three fields that equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((destinationGuids == null) ? 0 : destinationGuids.hashCode());
        result = prime * result + ((peerMap == null) ? 0 : peerMap.hashCode());
        result = prime * result + ((planUid == null) ? 0 : planUid.hashCode());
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
        PlanPeerNetwork other = (PlanPeerNetwork) obj;
        if (destinationGuids == null) {
            if (other.destinationGuids != null) {
                return false;
            }
        } else if (!destinationGuids.equals(other.destinationGuids)) {
            return false;
        }
        if (peerMap == null) {
            if (other.peerMap != null) {
                return false;
            }
        } else if (!peerMap.equals(other.peerMap)) {
            return false;
        }
        if (planUid == null) {
            if (other.planUid != null) {
                return false;
            }
        } else if (!planUid.equals(other.planUid)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "PlanPeerNetwork [planUid=" + planUid + ", peers=" + peerMap.values()
                + ", destinationGuids=" + destinationGuids + "]";
    }

}
