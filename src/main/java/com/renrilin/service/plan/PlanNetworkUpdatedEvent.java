/*
 * Empty IServiceEvent implementation with no fields or behavior of its own.
 */
package com.renrilin.service.plan;

import com.ixlatra.service.event.IServiceEvent;

public class PlanNetworkUpdatedEvent implements IServiceEvent {

}
