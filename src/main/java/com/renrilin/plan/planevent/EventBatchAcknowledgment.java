/*
 * Holds a plan uid, a destination guid and the indexes of the events in one acknowledged batch. It
 * is what IPlanEventMessageHandler.onEventBatchAck receives.
 */
package com.renrilin.plan.planevent;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.util.Collection;

/**
 * Data structure representing an acknowledgement from a destination for a batch of events
 *
 */
public class EventBatchAcknowledgment {

  private final PlanUid planUid;
  private final DestinationGuid destinationGuid;
  /**
   * The caller's collection is stored and returned as given, so later changes to it show through
   * here.
   */
  private final Collection<EventIndex> events;

  public EventBatchAcknowledgment(PlanUid planUid, DestinationGuid destinationGuid, Collection<EventIndex> events) {
    this.planUid = planUid;
    this.destinationGuid = destinationGuid;
    this.events = events;
  }

  public PlanUid getPlanUid() {
    return planUid;
  }

  public DestinationGuid getDestinationGuid() {
    return destinationGuid;
  }

  public Collection<EventIndex> getEvents() {
    return events;
  }
}
