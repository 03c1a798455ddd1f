/*
 * Counts what one delta pass did: new and reused blocks, new bytes, on-track and off-track checks,
 * and weak index hits and misses. append adds another set of counts into this one, reset zeroes
 * them, and toOutputString prints the seven values in field order inside brackets.
 */
package com.renrilin.backup.save.delta;

import java.io.Serializable;

/**
 * Not thread safe
 */
public final class DeltaBlockStats implements Serializable {

  private static final long serialVersionUID = -1446457348392734265L;

  private long numNewBlocks;
  private long numExistingBlocks;
  /**
   * Sum of the sizes of newly stored blocks; reused blocks add nothing here.
   */
  private long numNewBytes;
  /**
   * Times the expected next block matched at the current position.
   */
  private long onTrackCount;
  /**
   * Times the expected next block did not match, which switches to rolling.
   */
  private long offTrackCount;
  /**
   * Times the weak index reported a candidate for a window.
   */
  private long weakCacheHit;
  /**
   * Weak hits whose strong lookup then found no stored block.
   */
  private long weakCacheMiss;

  public final void reset() {
    this.numNewBlocks = 0;
    this.numExistingBlocks = 0;
    this.numNewBytes = 0;
    this.onTrackCount = 0;
    this.offTrackCount = 0;
    this.weakCacheHit = 0;
    this.weakCacheMiss = 0;
  }

  public final long getNumNewBlocks() {
    return this.numNewBlocks;
  }

  public final void incrementNumNewBlocks() {
    this.numNewBlocks++;
  }

  public final long getNumExistingBlocks() {
    return this.numExistingBlocks;
  }

  public final void incrementNumExistingBlocks() {
    this.numExistingBlocks++;
  }

  public final long getNumNewBytes() {
    return this.numNewBytes;
  }

  public final void incrementNumNewBytes(long inc) {
    this.numNewBytes += inc;
  }

  public final long getOnTrackCount() {
    return this.onTrackCount;
  }

  public final void incrementOnTrackCount() {
    this.onTrackCount++;
  }

  public final long getOffTrackCount() {
    return this.offTrackCount;
  }

  public final void incrementOffTrackCount() {
    this.offTrackCount++;
  }

  public final long getWeakCacheHit() {
    return this.weakCacheHit;
  }

  public final void incrementWeakCacheHit() {
    this.weakCacheHit++;
  }

  public final long getWeakCacheMiss() {
    return this.weakCacheMiss;
  }

  public final void incrementWeakCacheMiss() {
    this.weakCacheMiss++;
  }

  /**
   * Adds the counts field by field, e.g. to total several files; other is only read.
   */
  public void append(DeltaBlockStats other) {
    this.numNewBlocks += other.numNewBlocks;
    this.numExistingBlocks += other.numExistingBlocks;
    this.numNewBytes += other.numNewBytes;
    this.onTrackCount += other.onTrackCount;
    this.offTrackCount += other.offTrackCount;
    this.weakCacheHit += other.weakCacheHit;
    this.weakCacheMiss += other.weakCacheMiss;
  }

  @Override
  public String toString() {
    return "DeltaBlockStats [numNewBlocks=" + numNewBlocks + ", numExistingBlocks=" + numExistingBlocks + ", numNewBytes="
        + numNewBytes + ", onTrackCount=" + onTrackCount + ", offTrackCount=" + offTrackCount + ", weakCacheHit=" + weakCacheHit
        + ", weakCacheMiss=" + weakCacheMiss + "]";
  }

  public String toOutputString() {
    return "[" + numNewBlocks + "," + numExistingBlocks + "," + numNewBytes + "," + onTrackCount + "," + offTrackCount + ","
        + weakCacheHit + "," + weakCacheMiss + "]";
  }
}
