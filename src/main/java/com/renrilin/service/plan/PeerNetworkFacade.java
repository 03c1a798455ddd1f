/*
 * Merges the social network model's computers and the plan network model's peers into one
 * `PeerNetwork` view. Each lookup checks the social network first and falls back to the plan
 * network, wrapping the result in `ComputerAdapter` or `PlanPeerAdapter` so callers see a single
 * `PeerConnectInfo` shape. The adapters are built fresh on every call and read through to the
 * underlying objects. The facade observes both models and notifies its own observers whenever
 * either one changes.
 */
package com.renrilin.service.plan;

import com.ixlatra.common.Computer;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.NodeGuid;
import com.renrilin.messaging.ILocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.utils.LangUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** Presents a PeerNetwork that the PlanNetwork does not have to know about containing details of the SocialNetwork. */
public class PeerNetworkFacade extends Model implements PeerNetwork, IModelObserver
{
    private static final long serialVersionUID = 2241386250438451605L;

    /**
     * Peer types that `PlanPeerAdapter.isServer` reports as servers; any other plan peer type is
     * not a server.
     */
    private static final EnumSet<PlanAdministrationStructure.PeerType> SERVERS = EnumSet.of(PlanAdministrationStructure.PeerType.AUTHORITY, PlanAdministrationStructure.PeerType.STORAGE, PlanAdministrationStructure.PeerType.PROVIDER_AUTHORITY);

    private final SocialNetworkModel socialNetwork;
    private final PlanNetworkModel planNetwork;

    /**
     * Registers as an observer of both models during construction, so changes start being relayed
     * as soon as the facade exists.
     */
    public PeerNetworkFacade(final SocialNetworkModel socialNetwork, PlanNetworkModel planNetwork)
    {
        this.socialNetwork = socialNetwork;
        this.planNetwork = planNetwork;

        this.socialNetwork.addObserver(this);
        this.planNetwork.addObserver(this);
    }

    @Override
    public void modelChanged(Model model)
    {
        // Relays a change from either model without saying which one changed; observers must
        // re-read what they need.
        notifyObservers();

    }

    @Override
    public PeerConnectInfo getAuthority()
    {
        // The authority comes only from the social network's CPC; authority peers in the plan
        // network are not consulted, and the result is null when there is no CPC.
        Computer cpc = socialNetwork.getCPC();
        return cpc != null ? new ComputerAdapter(cpc) : null;
    }

    @Override
    public PeerConnectInfo getPeerConnectInfo(final ComputerGuid guid)
    {
        // When a guid exists in both models, the social network's computer wins and the plan peer
        // is ignored.
        Computer computer = socialNetwork.getComputer(guid.asPrimitive());
        if (computer != null) return new ComputerAdapter(computer);
        PlanPeer planPeer = planNetwork.getPlanPeer(guid);
        // The provider flag is computed once, when the adapter is created, and does not follow
        // later model changes.
        if (planPeer != null) return new PlanPeerAdapter(planPeer, isProviderPeer(planPeer));
        return null;
    }

    @Override
    public Map<Long, PeerConnectInfo> getPeerConnectInfos()
    {
        // Builds a new map keyed by primitive computer guid, filled first from social network
        // computers and then from plan peers that add something new.
        Map<Long, PeerConnectInfo> allPeers = new HashMap<Long, PeerConnectInfo>();

        //Add in all the SN peers first
        for (Computer computer : socialNetwork.getComputers())
        {
            // A computer without an address value is left out unless it is a child.
            if (!LangUtils.hasValue(computer.getAddress()) && !computer.isChild()) continue;
            allPeers.put(computer.getGuid(), new ComputerAdapter(computer));
        }

        //Add in PNs for group peers that are not in SN
        for (PlanPeer planPeer : planNetwork.getPlanPeers())
        {
            // skip the authority, it is not reported in this list
            if (planPeer.getPeerType() == PlanAdministrationStructure.PeerType.AUTHORITY) continue;

            // A plan peer is added only when no entry already stands for it, so social network
            // entries always take precedence.
            if (!containsEquivalentPeer(allPeers, planPeer))
            {
                allPeers.put(planPeer.getGuid().asPrimitive(), new PlanPeerAdapter(planPeer, isProviderPeer(planPeer)));
            }
        }

        return allPeers;
    }

    @Override
    public boolean isInSocialNetwork(final ComputerGuid guid)
    {
        return (socialNetwork.getComputer(guid.asPrimitive()) != null);
    }

    @Override
    public boolean isInPlanNetwork(final ComputerGuid guid)
    {
        return (planNetwork.getPlanPeer(guid) != null);
    }

    @Override
    public DestinationGuid getDestinationForNodeGuid(final ComputerGuid computerGuid)
    {
        // Only the plan network is consulted; a guid known only to the social network gives null.
        final PlanPeer peer = planNetwork.getPlanPeer(computerGuid);
        return peer != null ? peer.getDestinationGuid() : null;
    }
    
    @Override
    public Long getSplitAuthorityGuidForNodeGuid(ComputerGuid computerGuid)
    {
        final PlanPeer peer = planNetwork.getPlanPeer(computerGuid);
        if (peer == null) return null;
        final PeerConnectInfo authority = getAuthority();
        if (authority == null || !authority.isSplitAuthorityGuid()) return null;
        PeerConnectInfo destPeerInfo = getPeerConnectInfo(ComputerGuid.of(peer.getDestinationGuid().asPrimitive()));
        if (destPeerInfo != null && peer.getNodeGuid() != null && peer.getNodeGuid().equals(destPeerInfo.getNodeGuid()))
            return destPeerInfo.getDestinationGuid().asPrimitive();

        PeerConnectInfo clusterPeerInfo = getPeerConnectInfo(ComputerGuid.of(peer.getClusterGuid().asPrimitive()));
        if (clusterPeerInfo != null)
            return clusterPeerInfo.getClusterGuid().asPrimitive();

        return null;
    }

    /**
     * A peer counts as a provider when the social network holds at least one provider computer for
     * its destination's authority cluster. An unknown destination means not a provider.
     */
    private boolean isProviderPeer(PlanPeer peer)
    {
        Destination peerDestination = planNetwork.getDestination(peer.getDestinationGuid());
        if (peerDestination != null)
            return !socialNetwork.getProviderComputers(peerDestination.getAuthorityClusterGuid()).isEmpty();
        else
            return false;
    }

    /**
     * Checks in order: the peer's own guid is already a key; its cluster guid is a key; or the
     * entry keyed by its destination guid matches. The last test needs destination, cluster and
     * node guids all present. An authority or provider-authority entry matches on cluster guid;
     * any other entry matches on node guid. For example, destination 7 maps to a plain computer
     * with node 3, so a plan peer with node 3 is equivalent.
     */
    private boolean containsEquivalentPeer(Map<Long, PeerConnectInfo> allPeers, PlanPeer planPeer)
    {
        long guid = planPeer.getGuid().asPrimitive();
        if (allPeers.containsKey(guid)) return true;
        ClusterGuid clusterGuid = planPeer.getClusterGuid();
        // This runs before the null check below, so a peer without a cluster guid skips this
        // lookup here.
        if (clusterGuid != null && allPeers.containsKey(clusterGuid.asPrimitive())) return true;
        // if the peer has a different guid but the same destination matches... it's equivalent
        DestinationGuid destinationGuid = planPeer.getDestinationGuid();
        ClusterGuid peerClusterGuid = planPeer.getClusterGuid();
        NodeGuid nodeGuid = planPeer.getNodeGuid();

        if (destinationGuid == null || peerClusterGuid == null || nodeGuid == null) return false;

        PeerConnectInfo existing = allPeers.get(destinationGuid.asPrimitive());
        if (existing == null) return false;
        // An authority entry with a different cluster falls through to false instead of going on
        // to a node comparison.
        if (existing.isAuthority() || existing.isProviderAuthority())
        {
            // must be in cluster
            if (peerClusterGuid.equals(existing.getClusterGuid())) return true;
        }
        else
        {
            // in same node
            return nodeGuid.equals(existing.getNodeGuid());
        }
        return false;
    }

    /**
     * Exposes a social network `Computer` as `PeerConnectInfo`, mostly by direct delegation, and
     * converts nullable Long ids into typed guids.
     */
    public static class ComputerAdapter implements PeerConnectInfo
    {
        private final Computer computer;

        public ComputerAdapter(final Computer computer)
        {
            this.computer = computer;
        }

        @Override
        public ComputerGuid getGuid()
        {
            return ComputerGuid.of(computer.getGuid());
        }

        @Override
        public NodeGuid getNodeGuid()
        {
            Long nodeGuid = computer.getNodeGuid();
            return nodeGuid != null ? NodeGuid.of(nodeGuid) : null;
        }

        @Override
        public DestinationGuid getDestinationGuid()
        {
            Long destinationGuid = computer.getDestinationGuid();
            return destinationGuid != null ? DestinationGuid.of(destinationGuid) : null;
        }

        @Override
        public ClusterGuid getClusterGuid()
        {
            // The authority guid is preferred; the provider authority guid is used only when the
            // authority guid is null, and null is returned when both are missing.
            Long authorityGuid = computer.getAuthorityGuid() != null ? computer.getAuthorityGuid() : computer.getProviderAuthorityGuid();
            return authorityGuid != null ? ClusterGuid.of(authorityGuid) : null;
        }

        @Override
        public String getAddress()
        {
            return computer.getAddress();
        }

        @Override
        public SecurePeerLocation getLocation()
        {
            return computer.getLocation();
        }

        @Override
        public ILocation getPublicLocation()
        {
            return computer.getPublicLocation();
        }

        @Override
        public boolean isSelf()
        {
            return computer.isSelf();
        }

        @Override
        public boolean isChild()
        {
            return computer.isChild();
        }

        @Override
        public boolean isAuthority()
        {
            // Authority status is the computer's CPC flag.
            return computer.isCpc();
        }
        
        @Override
        public boolean isSplitAuthorityGuid()
        {
            // Maps to the computer's `isAuthorityGuid` flag, which
            // `getSplitAuthorityGuidForNodeGuid` relies on.
            return computer.isAuthorityGuid();
        }
        
        @Override
        public boolean isServer()
        {
            return computer.isServer();
        }

        @Override
        public boolean isSource()
        {
            return computer.isSource();
        }

        @Override
        public boolean isAvailableTarget()
        {
            return computer.isAvailableTarget();
        }

        @Override
        public boolean isTarget()
        {
            return computer.isTarget();
        }

        @Override
        public boolean isRestoreServer()
        {
            return computer.isRestoreServer();
        }

        @Override
        public boolean isStorageServer()
        {
            return computer.isStorageServer();
        }

        @Override
        public boolean isProviderAuthority()
        {
            return computer.isProviderAuthority();
        }

        @Override
        public boolean isProviderDestination()
        {
            return computer.isProviderDestination();
        }

        @Override
        public String toString()
        {
            return "ComputerAdapter [computer=" + computer + "]";
        }
    }

    /**
     * Exposes a plan network peer as `PeerConnectInfo`. Role answers come from its peer type, and
     * some answers are fixed: never self, child, source or restore server; always a target and an
     * available target.
     */
    public static class PlanPeerAdapter implements PeerConnectInfo
    {
        private final PlanPeer planPeer;
        /**
         * Set at construction and used only by `isProviderDestination`.
         */
        private final boolean isProvider;

        public PlanPeerAdapter(final PlanPeer planPeer, final boolean provider)
        {
            this.planPeer = planPeer;
            this.isProvider = provider;

        }

        @Override
        public ComputerGuid getGuid()
        {
            return planPeer.getGuid();
        }

        @Override
        public NodeGuid getNodeGuid()
        {
            return planPeer.getNodeGuid();
        }

        @Override
        public DestinationGuid getDestinationGuid()
        {
            return planPeer.getDestinationGuid();
        }

        @Override
        public ClusterGuid getClusterGuid()
        {
            return planPeer.getClusterGuid();
        }

        @Override
        public String getAddress()
        {
            // The address comes only from the private location; the public location is not used as
            // a fallback.
            ILocation priv = planPeer.getPrivateLocation();
            return priv != null ? priv.getAddress() : null;
        }

        @Override
        public SecurePeerLocation getLocation()
        {
            // Builds a new `SecurePeerLocation` on each call from the peer's guid, private
            // location and transport public key. AUTHORITY peers get a requestable transport key,
            // and every peer type except ENDPOINT is flagged as a server. A peer with no private
            // location returns null.
            ILocation priv = planPeer.getPrivateLocation();
            if (priv != null)
            {
                SecurePeerLocation location = new SecurePeerLocation(planPeer.getGuid().asPrimitive(), priv);
                location.setTransportPublicKey(planPeer.getTransportPublicKey());
                if (planPeer.getPeerType() == PlanAdministrationStructure.PeerType.AUTHORITY)
                    location.setTransportPublicKeyRequestable(true);
                if (planPeer.getPeerType() != PlanAdministrationStructure.PeerType.ENDPOINT)
                    location.setServer(true);
                return location;
            }
            else
            {
                return null;
            }
        }

        @Override
        public ILocation getPublicLocation()
        {
            return planPeer.getPublicLocation();
        }

        @Override
        public boolean isSelf()
        {
            return false;
        }

        @Override
        public boolean isChild()
        {
            return false;
        }

        @Override
        public boolean isAuthority()
        {
            return planPeer.getPeerType() == PlanAdministrationStructure.PeerType.AUTHORITY;
        }
        
        @Override
        public boolean isSplitAuthorityGuid()
        {
            return false;
        }

        @Override
        public boolean isServer()
        {
            // This uses the `SERVERS` set, which can differ from the server flag that
            // `getLocation` sets for every non-ENDPOINT type.
            return SERVERS.contains(planPeer.getPeerType());
        }

        @Override
        public boolean isSource()
        {
            return false;
        }

        @Override
        public boolean isAvailableTarget()
        {
            return true;
        }

        @Override
        public boolean isTarget()
        {
            return true;
        }

        @Override
        public boolean isRestoreServer()
        {
            return false;
        }

        @Override
        public boolean isStorageServer()
        {
            return planPeer.getPeerType() == PlanAdministrationStructure.PeerType.STORAGE;
        }

        @Override
        public boolean isProviderAuthority()
        {
            return planPeer.getPeerType() == PlanAdministrationStructure.PeerType.PROVIDER_AUTHORITY;
        }

        @Override
        public boolean isProviderDestination()
        {
            // True only for STORAGE peers whose destination's authority cluster had provider
            // computers when the adapter was built.
            return planPeer.getPeerType() == PlanAdministrationStructure.PeerType.STORAGE && isProvider;
        }

        @Override
        public String toString()
        {
            return "PlanPeerAdapter [planPeer=" + planPeer + "]";
        }
    }

}
