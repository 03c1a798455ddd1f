package com.renrilin.backup.manifest;

import com.renrilin.utils.MathUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Counters for one manifest's compaction pass. The append methods add a signed delta without
 * bounds checks, so the counts can go negative or wrap if callers pass bad deltas.
 */
public class CompactStats implements Serializable {

  private static final long serialVersionUID = -5462476601826133259L;

  // the last time a compact was completed (milliseconds since Jan 1, 1970 GMT)
  private long lastCompactTimestamp;

  // the number of blocks in the containing manifest file
  private long numBlocks;

  // the number of blocks we've completed processing (distinct from the number compacted, this
  // counts blocks that don't need to be compacted as well)
  private long numBlocksCompleted;

  // the number of blocks that we think need to be compacted
  private long numBlocksToCompact;

  // the number of blocks that have been compacted so far (if we're actively compacting)
  private long numBlocksCompacted;

  // the number of blocks that fail a checksum check
  private long numBlocksFailedChecksum;

  // the number of bytes removed so far in compacting
  private long bytesRemoved;

  // the total number of bytes represented by the blocks described in this manifest
  private long totalBytes;

  // the block number of the 0th block in this manifest file (initially set to Long.MAX_VALUE)
  private long currentInitialBlockNumber = Long.MAX_VALUE;

  // the scrap percentage allowed
  private double scrapPercentAllowed;

  // whether any out-of-order blocks were detected
  private boolean detectedOutOfOrderBlocks = false;

  public CompactStats() {
  }

  /**
   * Does not set scrapPercentAllowed or detectedOutOfOrderBlocks, so they keep their defaults of
   * 0.0 and false.
   */
  public CompactStats(long lastCompactTimestamp, long numBlocks, long numBlocksCompleted,
      long numBlocksToCompact, long numBlocksCompacted, long numBlocksFailedChecksum,
      long bytesRemoved, long totalBytes, long currentInitialBlockNumber) {
    this.lastCompactTimestamp = lastCompactTimestamp;
    this.numBlocks = numBlocks;
    this.numBlocksCompleted = numBlocksCompleted;
    this.numBlocksToCompact = numBlocksToCompact;
    this.numBlocksCompacted = numBlocksCompacted;
    this.numBlocksFailedChecksum = numBlocksFailedChecksum;
    this.bytesRemoved = bytesRemoved;
    this.totalBytes = totalBytes;
    this.currentInitialBlockNumber = currentInitialBlockNumber;
  }

  public long getLastCompactTimestamp() {
    return lastCompactTimestamp;
  }

  /**
   * Always stamps the current wall-clock time; a specific timestamp can only be supplied through
   * the constructor.
   */
  public void setLastCompactTimestamp() {
    this.lastCompactTimestamp = System.currentTimeMillis();
  }

  /**
   * One-way flag: nothing in this class clears it once it is set.
   */
  public void outOfOrderBlocksDetected() {
    this.detectedOutOfOrderBlocks = true;
  }

  public boolean getOutOfOrderBlocksDetected() {
    return detectedOutOfOrderBlocks;
  }

  public long getNumBlocks() {
    return numBlocks;
  }

  public void setNumBlocks(long numBlocks) {
    this.numBlocks = numBlocks;
  }

  public long getNumBlocksCompleted() {
    return numBlocksCompleted;
  }

  public void appendNumBlocksCompleted(long adjustment) {
    this.numBlocksCompleted += adjustment;
  }

  public void resetNumBlocksCompleted() {
    this.numBlocksCompleted = 0;
  }

  public long getNumBlocksToCompact() {
    return numBlocksToCompact;
  }

  public void appendNumBlocksToCompact(long adjustment) {
    this.numBlocksToCompact += adjustment;
  }

  public void resetNumBlocksToCompact() {
    this.numBlocksToCompact = 0;
  }

  public long getNumBlocksCompacted() {
    return numBlocksCompacted;
  }

  public void appendNumBlocksCompacted(long adjustment) {
    this.numBlocksCompacted += adjustment;
  }

  public void resetNumBlocksCompacted() {
    this.numBlocksCompacted = 0;
  }

  public long getNumBlocksFailedChecksum() {
    return numBlocksFailedChecksum;
  }

  public void appendNumBlocksFailedChecksum(long adjustment) {
    this.numBlocksFailedChecksum += adjustment;
  }

  public long getBytesRemoved() {
    return bytesRemoved;
  }

  public void appendBytesRemoved(long adjustment) {
    this.bytesRemoved += adjustment;
  }

  public long getTotalBytes() {
    return totalBytes;
  }

  public void setTotalBytes(long totalBytes) {
    this.totalBytes = totalBytes;
  }

  /**
   * Truncates toward zero, e.g. 1000 bytes over 3 blocks gives 333. The zero-block case depends on
   * how MathUtils.getRatio handles a zero divisor.
   */
  public long getAverageBlockSize() {
    double avg = MathUtils.getRatio(this.totalBytes, this.numBlocks);
    return (long) avg;
  }

  /**
   * Scrap is measured in blocks, not bytes, e.g. 25 of 200 blocks formats as "12.5%".
   */
  public String getScrapPercent() {
    DecimalFormat per = new DecimalFormat("0.0%");
    double ratio = MathUtils.getRatio(this.numBlocksToCompact, this.numBlocks);
    return per.format(ratio);
  }

  /**
   * Built from the truncated average, so it can undershoot. For example, 1000 bytes over 3 blocks
   * with 2 to compact gives 333 * 2 = 666, not 666.67.
   */
  public long getApproximateScrapSize() {
    long avg = getAverageBlockSize();
    return avg * this.numBlocksToCompact;
  }

  public double getScrapPercentAllowed() {
    return scrapPercentAllowed;
  }

  public void setScrapPercentAllowed(double scrapPercentAllowed) {
    this.scrapPercentAllowed = scrapPercentAllowed;
  }

  public long getCurrentInitialBlockNumber() {
    return currentInitialBlockNumber;
  }

  /**
   * sets the currentInitialBlockNumber.
   *
   * @param currentInitialBlockNumber
   */
  public void setCurrentInitialBlockNumber(long currentInitialBlockNumber) {
    this.currentInitialBlockNumber = currentInitialBlockNumber;
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("CompactStats[");
    buffer.append("lastCompactTimestamp = ").append(tod(lastCompactTimestamp));
    buffer.append(", numBlocks = ").append(numBlocks);
    buffer.append(", numBlocksCompleted = ").append(numBlocksCompleted);
    buffer.append(", numBlocksToCompact = ").append(numBlocksToCompact);
    buffer.append(", numBlocksCompacted = ").append(numBlocksCompacted);
    buffer.append(", numBlocksFailedChecksum = ").append(numBlocksFailedChecksum);
    buffer.append(", bytesRemoved = ").append(bytesRemoved);
    buffer.append(", totalBytes = ").append(totalBytes);
    buffer.append(", avgBlockSize = ").append(getAverageBlockSize());
    buffer.append(", scrapPercent = ").append(getScrapPercent());
    buffer.append(", approxScrapSize = ").append(getApproximateScrapSize());
    buffer.append(", scrapPercentAllowed = ").append(scrapPercentAllowed);
    buffer.append(", currentInitialBlockNumber = ").append(currentInitialBlockNumber);
    buffer.append(", outOfOrderBlocksDetected = ").append(detectedOutOfOrderBlocks);
    buffer.append("]");
    return buffer.toString();
  }

  /**
   * Zero or negative timestamps print as raw numbers, so an unset timestamp shows as 0 rather than
   * the 1970 epoch date.
   */
  private static String tod(long tz) {
    return tz > 0 ? new Date(tz) + "" : tz + "";
  }
}
