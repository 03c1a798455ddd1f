/*
 * Supplies a plan's archive spec by uid, or throws InvalidPlanArchiveSpecException.
 */
package com.renrilin.plan;

import com.renrilin.keys.PlanUid;

public interface IPlanArchiveSpecProvider {
  PlanArchiveSpec getPlanArchiveSpec(PlanUid planUid) throws InvalidPlanArchiveSpecException;
}
