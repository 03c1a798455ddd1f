package com.renrilin.plan.planevent;

import com.renrilin.keys.PlanUid;

/**
 * Creates the event todo set for a plan and one of its destinations
 *
 */
public interface IPlanDestinationEventTodoSetCreateFunction {

  PlanDestinationEventTodoSet create(PlanUid planUid, IRemotePlanDestination jobInterface);

}
