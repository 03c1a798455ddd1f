/*
 * Checked exception carrying only a message, declared by
 * IPlanArchiveSpecProvider.getPlanArchiveSpec.
 */
package com.renrilin.plan;

public class InvalidPlanArchiveSpecException extends Exception {
  private static final long serialVersionUID = 2643184300655529481L;

  public InvalidPlanArchiveSpecException(String message) {
    super(message);
  }
}
