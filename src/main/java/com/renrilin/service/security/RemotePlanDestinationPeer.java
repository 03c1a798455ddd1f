/*
 * Ties one plan and one destination to a SecurityManager, so that the plan event machinery can ask
 * whether that destination is available and send events to it. Both calls go to the manager's
 * package-level methods, passing the two stored keys. Equality and hashing use only the two keys,
 * so peers built again on each model update compare equal to earlier ones for the same pair.
 */
package com.renrilin.service.security;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.planevent.IRemotePlanDestination;
import com.renrilin.plan.planevent.PlanEventExternalPayload;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.google.common.base.Preconditions;

import java.util.Collection;

/**
 * Represents a peer with storage provided from the plan's destinationGuid.
 * 
 */
public class RemotePlanDestinationPeer implements IRemotePlanDestination {

  private final SecurityManager securityMgr;
  private final PlanUid planUid;
  private final DestinationGuid destinationGuid;

  /**
   * All three arguments are required, and Preconditions.checkNotNull throws NullPointerException
   * on a null one before any field is set.
   */
  public RemotePlanDestinationPeer(SecurityManager securityMgr, PlanUid planUid, DestinationGuid destinationGuid) {
    Preconditions.checkNotNull(securityMgr);
    Preconditions.checkNotNull(planUid);
    Preconditions.checkNotNull(destinationGuid);

    this.securityMgr = securityMgr;
    this.planUid = planUid;
    this.destinationGuid = destinationGuid;
  }

  @Override
  public PlanUid getPlanUid() {
    return planUid;
  }

  @Override
  public DestinationGuid getDestinationGuid() {
    return destinationGuid;
  }

  @Override
  public boolean isAvailable() {
    // True only when the plan network manager reports storage ready for this plan and destination.
    return securityMgr.isAvailable(planUid, destinationGuid);
  }

  @Override
  public boolean sendEvents(
      Collection<IPlanEvent> events,
      Collection<PlanEventExternalPayload> eventPayloads) throws Exception {
    // Returns false without sending when the manager has no plan network or no peer for this
    // destination.
    return securityMgr.sendEvents(planUid, destinationGuid, events, eventPayloads);
  }

  @Override
  public String toString() {
    return "RemotePlanDestinationPeer [planUid=" + planUid + ", destination=" + destinationGuid + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Multiplies by 31 for each field, destination first: a destination hash d and a plan hash p
    // give 31*(31+d)+p.
    result = prime * result + ((destinationGuid == null) ? 0 : destinationGuid.hashCode());
    result = prime * result + ((planUid == null) ? 0 : planUid.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires the exact same class, so an instance of a subclass never equals one of this class.
    if (getClass() != obj.getClass())
      return false;
    RemotePlanDestinationPeer other = (RemotePlanDestinationPeer) obj;
    if (destinationGuid == null) {
      if (other.destinationGuid != null)
        return false;
    }
    else if (!destinationGuid.equals(other.destinationGuid))
      return false;
    if (planUid == null) {
      if (other.planUid != null)
        return false;
    }
    else if (!planUid.equals(other.planUid))
      return false;
    return true;
  }

}
