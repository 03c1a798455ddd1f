package com.renrilin.service.plan;

import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.NodeGuid;
import com.renrilin.service.peer.PeerConnectInfo;

import java.util.Collection;

/**
 * Matches peers between the plan-level network and the general peer network.
 */
public class PlanNetworkUtils {

    /**
     * Returns the first match in iteration order, or null if no network has the peer.
     */
    public static PlanPeer findPlanPeer(PeerConnectInfo storagePeerInfo, Collection<PlanPeerNetwork> planPeerNetworks) {
        for (PlanPeerNetwork planNetwork : planPeerNetworks) {
            PlanPeer peer = findPlanPeer(storagePeerInfo, planNetwork);
            if (peer != null) {
                return peer;
            }
        }
        return null;
    }

    /**
     * Tries matches in a fixed order: computer guid, then destination (by node guid or authority
     * cluster), then any peer in the authority's cluster.
     */
    public static PlanPeer findPlanPeer(PeerConnectInfo storagePeerInfo, PlanPeerNetwork planNetwork) {
        PlanPeer storagePeer = null;

        // lookup using ComputerGuid
        ComputerGuid storagePeerGuid = storagePeerInfo.getGuid();
        storagePeer = planNetwork.getPlanPeer(storagePeerGuid);

        // didn't find a match - is it a destination?
        if (storagePeer == null) {

            DestinationGuid tmpDestGuid = storagePeerInfo.getDestinationGuid();

            // a DestinationGuid - is the current plan offered by this destination?
            if (tmpDestGuid != null && planNetwork.getDestinationGuids().contains(tmpDestGuid)) {

                PlanPeer tmpPeer = planNetwork.getPlanPeerForDestination(tmpDestGuid);
                // found a plan peer to store the plan?
                if (tmpPeer != null) {

                    // match by the NodeGuid if available
                    NodeGuid storageNodeGuid = storagePeerInfo.getNodeGuid();
                    if (storageNodeGuid == null) {

                        // match by the AuthClusterGuid if the PeerConnectInfo describes an Authority
                        if (storagePeerInfo.isAuthority() || storagePeerInfo.isProviderAuthority()) {
                            // For an authority a null cluster guid on the connect info never
                            // matches here.
                            if (storagePeerInfo.getClusterGuid() != null
                                    && storagePeerInfo.getClusterGuid().equals(tmpPeer.getClusterGuid())) {
                                storagePeer = tmpPeer;
                            }
                        }

                    } else {
                        // A non-null node guid in the connect info matches only a storage-type
                        // plan peer; for other types getNodeGuid is null and nothing matches.
                        if (storageNodeGuid.equals(tmpPeer.getNodeGuid())) {
                            storagePeer = tmpPeer;
                        }
                    }
                }
            }
        }

        // didn't find a match yet, try looking by cluster guid
        if (storagePeer == null && (storagePeerInfo.isAuthority() || storagePeerInfo.isProviderAuthority())) {
            // The cluster fallback takes whichever peer in the cluster comes first, not one tied
            // to a destination.
            ClusterGuid authClusterGuid = storagePeerInfo.getClusterGuid();
            if (authClusterGuid != null) {
                storagePeer = planNetwork.getPlanPeerForCluster(authClusterGuid);
            }
        }

        // Null when none of the lookups matched.
        return storagePeer;
    }

    /**
     * Look up the PeerConnectInfo using different approaches.
     */
    public static PeerConnectInfo findPeerConnectInfo(PlanPeer peer, PeerNetwork peerNetwork) {

        // match by the ClusterGuid
        PeerConnectInfo pci =
                peerNetwork.getPeerConnectInfo(ComputerGuid.of(peer.getClusterGuid().asPrimitive()));
        // Throws if the peer has no cluster guid, because the cluster guid is reused as a computer
        // guid key.
        if (pci != null) {
            return pci;
        }

        // match using the DestinationGuid
        pci = peerNetwork.getPeerConnectInfo(
                ComputerGuid.of(peer.getDestinationGuid().asPrimitive()));
        if (pci != null) {
            // verify that the destination peer maps to the correct node, which may not be the same computer guid
            if (pci.getNodeGuid() != null) {
                // The destination entry is accepted only if it resolves to this peer's own guid;
                // otherwise the search moves on to the computer guid lookup.
                if (pci.getNodeGuid().asPrimitive() == peer.getGuid().asPrimitive()) {
                    return pci;
                }
            } else {
                if (pci.isAuthority() || pci.isProviderAuthority()) {
                    if (peer.getClusterGuid().equals(pci.getClusterGuid())) {
                        return pci;
                    }
                }
            }
        }

        // finally try to look up by the ComputerGuid if nothing else worked
        pci = peerNetwork.getPeerConnectInfo(peer.getGuid());

        return pci;
    }
}
