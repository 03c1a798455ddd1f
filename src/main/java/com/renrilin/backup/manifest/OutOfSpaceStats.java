/*
 * Holds why storage ran out of space: a reason fixed at construction and an allotted amount that
 * can be set afterwards. Instances are Serializable.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;

public class OutOfSpaceStats implements Serializable
{
  private static final long serialVersionUID = -8914870660246264227L;

  public enum OutOfSpaceReason
  {
    FREE_SPACE_LIMIT_REACHED,
    ALLOTTED_CAPACITY_REACHED,
    QUOTA_REACHED,
    INSUFFICIENT_COMPACT_SPACE,
    DATA_FILE_TOO_LARGE
  }

  /**
   * The client recheck delay is twice the server delay.
   */
  public static final long RECHECK_DELAY_CLIENT = 3600000L;
  public static final long RECHECK_DELAY_SERVER = 1800000L;

  private final OutOfSpaceReason reason;
  /**
   * Stays 0 until setAllotted is called.
   */
  private long allotted;

  public OutOfSpaceStats( OutOfSpaceReason reason )
  {
    this.reason = reason;
  }

  /**
   * Get the out of space reason.
   */
  public OutOfSpaceReason getReason() {
    return reason;
  }

  /**
   * Amount of allotted space.
   */
  public long getAllotted() {
    return allotted;
  }

  public void setAllotted(long allotted) {
    this.allotted = allotted;
  }

  public boolean isAuthorityDrivenQuota()
  {
    // Only QUOTA_REACHED counts as authority-driven; every other reason returns false.
    return reason==OutOfSpaceReason.QUOTA_REACHED;
  }

  @Override
  public String toString()
  {
    // For example, QUOTA_REACHED with 500 allotted renders as OutOfSpaceStats[reason =
    // QUOTA_REACHED, allotted = 500].
    StringBuilder buffer = new StringBuilder();
    buffer.append( "OutOfSpaceStats[" );
    buffer.append( "reason = " ).append( this.reason );
    buffer.append( ", allotted = " ).append( this.allotted );
    buffer.append( "]" );
    return buffer.toString();
  }
}
