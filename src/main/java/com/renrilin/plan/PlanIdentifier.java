package com.renrilin.plan;

import com.renrilin.keys.PlanUid;

/**
 * Identifies a plan by its uid
 *
 */
public interface PlanIdentifier {
  PlanUid getPlanUid();
}
