/*
 * Read-only view of a peer: its computer, node, cluster and destination guids, a string address,
 * and a secure and a public location. It also carries flags for its roles, such as self, child,
 * authority, server, source, target, storage, restore and provider roles.
 */
package com.renrilin.service.peer;

import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.NodeGuid;
import com.renrilin.messaging.ILocation;
import com.renrilin.peer.SecurePeerLocation;

/**
 * Contains a set information that uniquely identifies a service running on a peer.
 * 
 */
public interface PeerConnectInfo {

    ComputerGuid getGuid();

    NodeGuid getNodeGuid();

    ClusterGuid getClusterGuid();

    DestinationGuid getDestinationGuid();

    String getAddress();

    SecurePeerLocation getLocation();

    ILocation getPublicLocation();

    boolean isSelf();

    boolean isChild();

    boolean isAuthority();

    boolean isSplitAuthorityGuid();

    boolean isServer();

    boolean isSource();

    boolean isTarget();

    boolean isAvailableTarget();

    boolean isStorageServer();

    boolean isRestoreServer();

    boolean isProviderAuthority();

    boolean isProviderDestination();

}
