/*
 * Declares lookups about remote computers keyed by ComputerGuid: connection info for one peer or
 * for all of them, whether a peer belongs to the social or plan network, the destination and split
 * authority guid tied to it, and the authority's connection info, plus a way to register a model
 * observer.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.model.IModelObserver;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.service.peer.PeerConnectInfo;

import java.util.Map;

public interface PeerNetwork {
    public abstract PeerConnectInfo getPeerConnectInfo(ComputerGuid remoteComputerGuid);

    public abstract Map<Long, PeerConnectInfo> getPeerConnectInfos();

    public abstract boolean isInSocialNetwork(ComputerGuid remoteComputerGuid);

    public abstract boolean isInPlanNetwork(ComputerGuid remoteComputerGuid);

    public abstract DestinationGuid getDestinationForNodeGuid(ComputerGuid remoteComputerGuid);

    public abstract Long getSplitAuthorityGuidForNodeGuid(ComputerGuid remoteComputerGuid);

    public abstract void addObserver(IModelObserver modelObserver);

    public abstract PeerConnectInfo getAuthority();
}
