/*
 * Takes any number of wrapped plan event payloads for the given plan.
 */
package com.renrilin.plan.planevent;

import com.renrilin.keys.PlanUid;

public interface IPlanEventManager {

  void addEvents(PlanUid planUid, PlanEventPayloadWrapper... planEvents);
}
