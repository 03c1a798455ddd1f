/*
 * Carries what the delta stream's finish produces: the block numbers making up the file in order,
 * a checksum derived from the MD5 of all its bytes, an MD5 over every block's strong checksum, and
 * the stats. The constructor stores the references it is given, so the list is the stream's own
 * list.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.crypto.MD5Value;

import gnu.trove.list.array.TLongArrayList;

public class DeltaBlockResult {
  private final TLongArrayList blockNumbers;
  private final MD5Value sourceFileChecksum;
  private final MD5Value sourceBlocksChecksum;
  private final DeltaBlockStats deltaStats;

  public DeltaBlockResult(TLongArrayList blockNumbers, MD5Value sourceFileChecksum, MD5Value sourceBlocksChecksum,
      DeltaBlockStats deltaStats) {
    this.blockNumbers = blockNumbers;
    this.sourceFileChecksum = sourceFileChecksum;
    this.sourceBlocksChecksum = sourceBlocksChecksum;
    this.deltaStats = deltaStats;
  }

  public TLongArrayList getBlockNumbers() {
    return blockNumbers;
  }

  public MD5Value getSourceFileChecksum() {
    return sourceFileChecksum;
  }

  public MD5Value getSourceBlocksChecksum() {
    return sourceBlocksChecksum;
  }

  public DeltaBlockStats getDeltaStats() {
    return deltaStats;
  }

}
