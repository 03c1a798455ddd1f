package com.renrilin.plan.planevent;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

/**
 * Create method for instances of {@link IPlanEventExternalPayloadProcessor}
 *
 */
public interface IPlanEventExternalPayloadProcessorCreateFunction {

  /**
   * Create a new plan event payload processor
   */
  IPlanEventExternalPayloadProcessor create(PlanUid planUid, DestinationGuid targetDestinationGuid);
}
