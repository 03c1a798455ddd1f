/*
 * Tracks the progress of one archive's maintenance run, keyed by a source and a target guid, with
 * run flags, the current reduce state and one StepStats counter per phase. getCurrentStepStats
 * maps the reduce state, plus the verify flag during step 1, to one of the six StepStats, and
 * getCurrentStepProgressPercent formats that step's progress. setReduceState clears
 * verifyingBlockManifest, so the verify flag must be set after each state change to take effect.
 * setMaintenanceProperty and toString take the same lock on this object to touch the property map,
 * and sendRemote is not kept across serialization.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupConstants;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maintenance information for an archive on the target server
 */
@Deprecated
public class ArchiveMaintenanceStats implements Serializable {
    private static final long serialVersionUID = 7728116416474006117L;

    private final long sourceGuid;
    private final long targetGuid;

    private boolean cache; // is this maintenance being done by the cache
    private boolean running;
    private boolean deepMaintenance;
    private boolean verifyingBlockManifest;
    /**
     * Stays null until setReduceState is called; getCurrentStepStats then falls back to step1.
     */
    private ReduceState reduceState;
    private boolean reduceStateChanged;
    private boolean reductionCompleted;
    private long duration;
    private Map<String, String> maintenanceProps;

    /**
     * Takes the place of step1 while reduceState is STEP_1_PRUNE_FILES and verifyingBlockManifest
     * is true, so the verify pass and file pruning keep separate counters.
     */
    private final StepStats verify = new StepStats();
    private final StepStats step1 = new StepStats();
    private final StepStats step2 = new StepStats();
    private final StepStats step3 = new StepStats();
    private final StepStats step4 = new StepStats();
    /**
     * May be null until set; toString appends it as it stands.
     */
    private CompactStats compactStats;
    private final StepStats step5 = new StepStats();

    // not a serialized field
    private transient boolean sendRemote;

    public ArchiveMaintenanceStats(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public boolean isCache() {
        return cache;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Both conditions must hold, so a run that is not marked running is never reported as
     * uninterruptible, whatever reduceState holds.
     */
    public boolean isUninterruptible() {
        return isRunning() && BackupConstants.isStateUninterruptible(reduceState);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isDeepMaintenance() {
        return deepMaintenance;
    }

    public void setDeepMaintenance(boolean deepMantenance) {
        this.deepMaintenance = deepMantenance;
    }

    public boolean isVerifyingBlockManifest() {
        return verifyingBlockManifest;
    }

    public void setVerifyingBlockManifest(boolean verifyingBlocks) {
        this.verifyingBlockManifest = verifyingBlocks;
    }

    public ReduceState getReduceState() {
        return reduceState;
    }

    /**
     * Any state change ends a block-manifest verify pass. To route step 1 progress to the verify
     * counter, call setVerifyingBlockManifest(true) after this call, not before.
     */
    public void setReduceState(ReduceState reduceState) {
        this.reduceState = reduceState;
        verifyingBlockManifest = false;
    }

    public boolean isReduceStateChanged() {
        return reduceStateChanged;
    }

    public void setReduceStateChanged(boolean reduceStateChanged) {
        this.reduceStateChanged = reduceStateChanged;
    }

    public boolean isReductionCompleted() {
        return reductionCompleted;
    }

    public void setReductionCompleted(boolean reductionCompleted) {
        this.reductionCompleted = reductionCompleted;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public StepStats verify() {
        return verify;
    }

    public StepStats step1() {
        return step1;
    }

    public StepStats step2() {
        return step2;
    }

    public StepStats step3() {
        return step3;
    }

    public StepStats step4() {
        return step4;
    }

    public StepStats step5() {
        return step5;
    }

    public CompactStats getCompactStats() {
        return compactStats;
    }

    public void setCompactStats(CompactStats compactStats) {
        this.compactStats = compactStats;
    }

    public boolean isSendRemote() {
        return sendRemote;
    }

    public void setSendRemote(boolean sendRemote) {
        this.sendRemote = sendRemote;
    }

    /**
     * Get the stats for the current step. Defaults to step1 if we haven't started step-wise maintenance.
     * @return the stats for the currently running 5-step maintenance.
     */
    public StepStats getCurrentStepStats() {
        StepStats s = null;
        if (reduceState != null) {
            if (reduceState == ReduceState.STEP_1_PRUNE_FILES) {
                // Step 1 is shared by the verify pass and file pruning, and this flag picks which
                // counter receives progress.
                if (verifyingBlockManifest) {
                    s = verify;
                } else {
                    s = step1;
                }
            } else if (reduceState == ReduceState.STEP_2_PRUNE_BLOCKS) {
                s = step2;
            } else if (reduceState == ReduceState.STEP_3_COMPACT_FILES) {
                s = step3;
            } else if (reduceState == ReduceState.STEP_4_COMPACT_BLOCKS) {
                s = step4;
            } else if (reduceState == ReduceState.STEP_5_VERIFY_FILES) {
                s = step5;
            }
        }
        // Reached when reduceState is null or is not one of the five step states, for example
        // before step-wise maintenance has begun.
        if (s == null) {
            s = step1;
        }
        return s;
    }

    public String getCurrentStepProgressPercent() {
        StepStats s = getCurrentStepStats();
        return s.getProgressPercent();
    }

    /**
     * Creates the map on first use, so it stays null until a property arrives. The TreeMap keeps
     * keys sorted in toString output, and putAll merges, so a repeated key takes the newer value.
     */
    public synchronized void setMaintenanceProperty(Map<String, String> props) {
        if (this.maintenanceProps == null) {
            this.maintenanceProps = new TreeMap<String, String>();
        }
        this.maintenanceProps.putAll(props);
    }

    /**
     * Counts one phase. total is the expected item count, start is an offset of items counted as
     * already done, and numCompleted counts items adjusted since start(). Progress uses start +
     * numCompleted.
     */
    public static final class StepStats implements Serializable {
        private static final long serialVersionUID = -4161828401288453349L;

        private long startTime;
        private long total;
        private long start;
        private long numCompleted;

        public long getStartTime() {
            return startTime;
        }

        /**
         * Zeroes both counters and stamps the clock, so any setStart offset must be applied after
         * this call or it is lost.
         */
        public void start() {
            startTime = System.currentTimeMillis();
            numCompleted = 0;
            start = 0;
        }

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public long getStart() {
            return start;
        }

        public void setStart(long start) {
            this.start = start;
        }

        public long getTotalNumCompleted() {
            return start + numCompleted;
        }

        public long getNumCompleted() {
            return numCompleted;
        }

        /**
         * Adds the signed adjustment, so a negative value lowers the count.
         */
        public void adjustNumCompleted(long adjustment) {
            this.numCompleted += adjustment;
        }

        public String getProgressString() {
            return getTotalNumCompleted() + "/" + total;
        }

        /**
         * Clamps to 100% when the completed count exceeds total, e.g. start 40 + numCompleted 70
         * against total 100 gives "100.0%". Otherwise the count is divided by total, e.g. 25 of
         * 200 gives "12.5%".
         */
        public String getProgressPercent() {
            DecimalFormat per = new DecimalFormat("0.0%");
            long top = getTotalNumCompleted();
            long bottom = total;
            double ratio = top > bottom ? 1.0 : MathUtils.getRatio(top, bottom);
            return per.format(ratio);
        }

        /**
         * Remaining subtracts both start and numCompleted, but the rate uses only numCompleted,
         * because items in start were counted before startTime. E.g. total 1000, start 200,
         * numCompleted 100 leaves 700 remaining.
         */
        public double getEstimatedTimeRemainingInSeconds() {
            long numRemaining = total - getTotalNumCompleted();
            long duration = System.currentTimeMillis() - startTime;
            double rateInNumPerSecond = MathUtils.getRate(numCompleted, duration);
            return MathUtils.getDuration(numRemaining, rateInNumPerSecond);
        }

        public String getEstimatedTimeRemainingString() {
            // Converts the estimate from seconds to milliseconds. A zero or negative estimate
            // yields an empty string instead of a time text.
            long millis = (long) (getEstimatedTimeRemainingInSeconds() * 1000.0);
            if (millis > 0) return Time.getElapsedTimeString(millis);
            else return "";
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("StepStats[");
            buffer.append("startTime = ").append(startTime);
            buffer.append(", progress = ").append(getProgressString());
            buffer.append("]");
            return buffer.toString();
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("ArchiveMaintenanceStats[");
        buffer.append("sourceGuid = ").append(sourceGuid);
        buffer.append(", targetGuid = ").append(targetGuid);
        // Optional parts are printed only when they carry information. cache appears only when
        // true, and verify appears only during a verify pass.
        if (cache) buffer.append(", cache = ").append(cache);
        buffer.append(", running = ").append(running);
        buffer.append(", deepMaintenance = ").append(deepMaintenance);
        if (verifyingBlockManifest) buffer.append(", verify = ").append(verify);
        buffer.append(", reduceState = ").append(reduceState);
        buffer.append(", reduceStateChanged = ").append(reduceStateChanged);
        buffer.append(", reductionCompleted = ").append(reductionCompleted);
        buffer.append(", duration = ").append(duration);
        buffer.append(", step1 = ").append(step1);
        buffer.append(", step2 = ").append(step2);
        buffer.append(", step3 = ").append(step3);
        buffer.append(", step4 = ").append(step4);
        // startTime is set only by start(), so step5 is printed only once that phase has begun.
        if (step5.startTime > 0) buffer.append(", step5 = ").append(step5);
        buffer.append(", compactStats = ").append(compactStats);
        // Uses the same monitor as setMaintenanceProperty, so the map is not printed while a
        // putAll is under way.
        synchronized (this) {
            if (maintenanceProps != null) {
                buffer.append(", maintenanceProps = ").append(maintenanceProps);
            }
        }
        buffer.append("]");
        return buffer.toString();
    }
}
