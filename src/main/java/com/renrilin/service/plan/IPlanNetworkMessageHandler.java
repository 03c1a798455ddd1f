/*
 * Callbacks for replies about plans, storage, plan networks, destinations, validation, version
 * updates, storage moves and memberships. Several replies carry a `requestId` that ties them to
 * the request they answer.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.PlanUid;

import java.util.List;

public interface IPlanNetworkMessageHandler
{
    public void onPlansGetResponse(List<Plan> plans);

    public void onStorageGetResponse(final long requestId, final List<PlanStorage> planStorages);

    public void onPlanNetworksResponse(long requestId, List<PlanPeerNetwork> planPeerNetworks);

    public void onDestinationsGetResponse(List<Destination> destinations);

    /**
     * Reports, for one storage computer, which plans were validated, the per-peer storages and
     * which plans were found invalid.
     */
    public void onStorageValidationResponse(ComputerGuid storageGuid, List<PlanUid> validatedPlans, List<StorageManager.PeerPlanStorage> peerPlanStorages, List<PlanUid> invalidPlans);

    public void onStorageVersionUpdateResponse(final long requestId, final List<PlanStorage> planStorages);
    
    public void onStorageMoved(ComputerGuid computerGuid, StorageManager.PeerPlanStorage peerPlanStorage);

    public void onPlanMembershipResponse(List<PlanMembership> planMemberships);
}
