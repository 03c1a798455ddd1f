/*
 * Immutable result of a scan over a block archive's records: how many are live, how many removed
 * records still need compacting, and whether data positions were found out of order. The
 * compaction rule reads the scrap ratio from it.
 */
package com.renrilin.backup.manifest;

import com.renrilin.utils.MathUtils;

public class BlockArchiveCompactInfo {

    private final long numNonRemoved;

    private final long numToCompact;

    /**
     * When true the scan stopped early, so the counts are not meaningful.
     */
    private final boolean outOfOrderDetected;

    public BlockArchiveCompactInfo(long numNonRemoved, long numToCompact, boolean outOfOrderDetected) {
        this.numNonRemoved = numNonRemoved;
        this.numToCompact = numToCompact;
        this.outOfOrderDetected = outOfOrderDetected;
    }

    public long getNumNonRemoved() {
        return numNonRemoved;
    }

    public long getNumToCompact() {
        return numToCompact;
    }

    public boolean getOutOfOrderDetected() {
        return outOfOrderDetected;
    }

    /**
     * The ratio is scrap over live plus scrap; for example, 3 to compact and 9 live gives 3 over
     * 12.
     */
    public double getPercentScrap() {
        return MathUtils.getRatio(numToCompact, numNonRemoved + numToCompact);
    }

    @Override
    public String toString() {
        return "BlockArchiveCompactInfo [numNonRemoved=" + numNonRemoved + ", numToCompact=" + numToCompact + ", %scrap="
                + getPercentScrap() + ", ourOfOrderDetected=" + outOfOrderDetected + "]";
    }

}
