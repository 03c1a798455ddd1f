/*
 * Announces that a storage peer and one of its destinations are ready for a set of plans. All
 * three values are fixed references set by the constructor.
 */
package com.ixlatra.service.event;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.util.Set;

public class StorageReadyEvent implements IServiceEvent {
    private final ComputerGuid readyStoragePeerGuid;

    private final DestinationGuid readyDestinationGuid;

    private final Set<PlanUid> readyPlans;

    public StorageReadyEvent(ComputerGuid readyStoragePeerGuid, DestinationGuid readyDestinationGuid,
            Set<PlanUid> readyPlans) {
        this.readyStoragePeerGuid = readyStoragePeerGuid;
        this.readyDestinationGuid = readyDestinationGuid;
        // The caller's set is kept by reference, not copied, so later changes the caller makes to
        // it show through getReadyPlans.
        this.readyPlans = readyPlans;
    }

    public ComputerGuid getReadyStoragePeerGuid() {
        return readyStoragePeerGuid;
    }

    public DestinationGuid getReadyDestinationGuid() {
        return readyDestinationGuid;
    }

    public Set<PlanUid> getReadyPlans() {
        return readyPlans;
    }
}
