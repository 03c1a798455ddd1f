/*
 * Read access to plans, their peer networks and offered destinations, keyed by `PlanUid`, plus a
 * storage-readiness check per plan and destination, state logging and tear-down.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.util.Collection;

public interface IPlanNetworkManager
{

    public Plan getPlan(PlanUid planGuid);

    public PlanPeerNetwork getPlanPeerNetwork(PlanUid planGuid);

    public Collection<Plan> getPlans();

    public Collection<PlanPeerNetwork> getPlanPeerNetworks();

    public Collection<Destination> getOfferedDestinations();

    public boolean isStorageReady(PlanUid planGuid, DestinationGuid destinationGuid);

    public void log();

    public void tearDown();

}
