package com.renrilin.plan.planevent;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

/**
 * Function that returns a path given a plan's Uid and a destination's Guid
 *
 */
public interface IPlanEventTodoSetPathFunction {

  public String getPath(PlanUid uid, DestinationGuid guid);

}
