/*
 * Exposes a plan destination's plan uid and guid, whether it is available, and a sendEvents call.
 * sendEvents takes events together with their external payloads and returns a boolean.
 */
package com.renrilin.plan.planevent;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.shareplan.planevent.IPlanEvent;

import java.util.Collection;

public interface IRemotePlanDestination {
  PlanUid getPlanUid();

  DestinationGuid getDestinationGuid();

  boolean isAvailable();

  boolean sendEvents(Collection<IPlanEvent> events, Collection<PlanEventExternalPayload> planEventExternalPayloads) throws Exception;
}
