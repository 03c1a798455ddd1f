/*
 * Picks which versions of a file to delete so that retained versions thin out with age. The
 * constructor anchors four back-to-back time ranges (last eight days, the rest of ninety days, the
 * rest of a year, the year before) to the end of the given day, each with its own spacing in
 * minutes. getVersionsToRemove takes versions ordered oldest first, adds year-long ranges backward
 * until the oldest version is covered, puts each version into the range it falls in, and lets each
 * range keep about one version per interval and report the rest. Ranges hold state for one run,
 * and a range that removes nothing keeps its versions until reset() clears them.
 */
package com.renrilin.backup.retention;

import com.renrilin.archive.IBasicVersion;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.TimeZone;

public class LimitVersionOverTimeCalculator {
    private static final Logger log = LoggerFactory.getLogger(LimitVersionOverTimeCalculator.class);

    /**
     * Used only for the version flags below and in toString.
     */
    private final RetentionPolicy policy;
    /**
     * When set, deleted versions are stripped from the input and one version is spared if every
     * version would otherwise be removed.
     */
    private final boolean policyVersion2;
    /**
     * Used only to widen a seven-day week interval.
     */
    private final boolean policyVersion3;

    /**
     * Epoch milliseconds of the end of the given day in the given zone; every range start is
     * measured back from it.
     */
    private final long endOfDay;

    /**
     * Start of the range two years before the end of day.
     */
    private final long beginningOfPrevYear;
    /**
     * Ranges run from newest to oldest, each starting where the next older one ends; appended year
     * ranges stay in the list across reset().
     */
    private final ArrayList<Range> ranges;

    /**
     * Interval arguments are minutes: a positive value sets the spacing, -1 keeps nothing in that
     * range, and 0 or another negative value keeps everything.
     */
    public LimitVersionOverTimeCalculator(RetentionPolicy policy, Date date, TimeZone timeZone, int lastWeekInterval,
                                          int lastNinetyDaysInterval, int lastYearInterval, int prevYearInterval) {
        this.ranges = new ArrayList<Range>();
        this.policy = policy;
        this.policyVersion2 = policy instanceof LimitVersionOverTimeRetentionPolicy2;
        this.policyVersion3 = policy instanceof LimitVersionOverTimeRetentionPolicy3;

        Date endOfDayDate = Time.getEndOfDayDatePart(date, false, timeZone);
        this.endOfDay = endOfDayDate.getTime();

        long beginningOfLastWeek = endOfDay - Duration.WEEK;
        long beginningOfLast90 = endOfDay - Duration.NINETY_DAYS;
        long beginningOfLastYear = endOfDay - Duration.YEAR;
        this.beginningOfPrevYear = endOfDay - (2 * Duration.YEAR);

        // Must run before the ranges are built, because the week range derives its quota from this
        // interval.
        lastWeekInterval = adjustLastWeekIntervalIfNeeded(lastWeekInterval);

        setUpInitialRanges(beginningOfLastWeek, lastWeekInterval, beginningOfLast90,
                lastNinetyDaysInterval, beginningOfLastYear, lastYearInterval, beginningOfPrevYear, prevYearInterval);

        log.info("LVOT:: LimitVersionOverTimeCalculator(): date={}, endOfDayDate={}, timeZone={} ({}); {}", date, endOfDayDate, timeZone.getDisplayName(), timeZone.getID(), this);
    }

    private int adjustLastWeekIntervalIfNeeded(int lastWeekInterval) {
        // policy version 3 widens a seven-day interval to eight days
        if (policyVersion3 && ((lastWeekInterval * 60L * 1000L) == (7L * 24 * 60 * 60 * 1000))) {
            // 11520 minutes over the eight-day WEEK span drops the quota from ceil(8/7) = 2
            // versions to 1.
            lastWeekInterval = 24 /*hours in day*/ * 60 /*minutes in hour*/ * 8 /*days*/;
            log.debug("LVOT:: Policy Version 3: lastWeekInterval={}; {}", lastWeekInterval, this);
        }
        return lastWeekInterval;
    }

    private void setUpInitialRanges(long beginningOfLastWeek, int lastWeekInterval, long beginningOfLast90,
                                    int lastNinetyDaysInterval, long beginningOfLastYear, int lastYearInterval,
                                    long beginningOfPrevYear, int prevYearInterval) {
        // With E as endOfDay the spans abut: E-8d to E, E-90d to E-8d, E-365d to E-90d, and E-730d
        // to E-365d.
        Range lastWeek = new Range(beginningOfLastWeek, Duration.WEEK, lastWeekInterval);
        Range last90 = new Range(beginningOfLast90, Duration.NINETY_DAYS - Duration.WEEK, lastNinetyDaysInterval);
        Range lastYear = new Range(beginningOfLastYear, Duration.YEAR - Duration.NINETY_DAYS, lastYearInterval);
        Range prevYear = new Range(beginningOfPrevYear, Duration.YEAR, prevYearInterval);

        // The order matters because range lookup only moves forward through the list, so newer
        // ranges must come first.
        ranges.add(lastWeek);
        ranges.add(last90);
        ranges.add(lastYear);
        ranges.add(prevYear);
    }

    public long getEndOfDay() {
        return endOfDay;
    }

    public long getBeginningOfPrevYear() {
        return beginningOfPrevYear;
    }

    /**
     * Clears per-run state in every range, including ranges the last run skipped; appended year
     * ranges are not removed.
     */
    public void reset() {
        for (Range range : ranges) {
            range.reset();
        }
    }

    /**
     * Expects versionDatas sorted oldest first. Under policy version 2 the caller's list loses its
     * deleted versions. The result lists removals range by range, newest range first.
     */
    public <V extends IBasicVersion> Collection<V> getVersionsToRemove(ArrayList<V> versionDatas) {
        ArrayList<V> toRemove = new ArrayList<V>();

        // policy version 2 ignores deleted versions
        versionDatas = excludeDeletedVersionsIfNeeded(versionDatas);

        // Also keeps get(0) in the year-range step from running on an empty list.
        if (versionDatas.isEmpty()) {
            return toRemove;
        }

        // save the oldest version if it needs a place to go
        addRangesForAdditionalYearsIfNecessary(versionDatas);

        addVersionsToRanges(versionDatas);

        processRangesIndividually(toRemove);

        // if there are versions to remove, but we were going to remove all of them, leave one
        retainAtLeastOneVersionIfNeeded(toRemove, versionDatas);

        return toRemove;
    }

    private <V extends IBasicVersion> void addVersionsToRanges(ArrayList<V> versions) {
        ListIterator<V> it = versions.listIterator(versions.size());
        int rangeIndex = 0;
        Range currentRange = ranges.get(rangeIndex);

        // walk from the newest version to the oldest
        while (it.hasPrevious()) {
            V version = it.previous();

            try {
                // When the version is older than the current range, the search moves on to older
                // ranges.
                currentRange = findCorrectRangeForVersion(version, currentRange, rangeIndex);
            } catch (RuntimeException e) {
                log.warn("addVersionsToRanges failed. Some versions may not be considered for reduction. "
                                + "msg={}, version={}, currentRange={}, rangeIndex={}, ranges={}", e.getMessage(),
                        version, currentRange, rangeIndex, ranges);
                // Returning here leaves this version and every older one unassigned, so none of
                // them is flagged.
                return;
            }

            // Each range therefore receives its versions newest first, which the bucket logic
            // relies on.
            currentRange.addVersion(version);
        }
    }

    private <V extends IBasicVersion> Range findCorrectRangeForVersion(V version, Range currentRange, int rangeIndex) {
        // Range starts strictly decrease, so the first range whose start is at or before the
        // timestamp contains it; versions newer than endOfDay stay in the first range.
        while (version.getVersionTimestamp() < currentRange.getBeginningOfRange()) {
            rangeIndex++;

            if (rangeIndex >= ranges.size()) {
                // Reached only when the version is older than the start of every range.
                throw new RuntimeException("LVOT: Range index greater than number of ranges!");
            }

            currentRange = ranges.get(rangeIndex);
        }

        return currentRange;
    }

    private <V extends IBasicVersion> void processRangesIndividually(ArrayList<V> toRemove) {
        for (Range range : ranges) {
            // An unlimited range never holds versions and is always skipped, while a -1 range with
            // any version is always processed. Skipped ranges are not reset here.
            if (range.getNumVersionsInRange() <= range.getNumVersionsToKeep()) {
                // nothing to process. This range is holding fewer versions than it is allowed.
                continue;
            }
            range.appendVersionsToRemoveIfNeeded(toRemove);
        }
    }

    private <V extends IBasicVersion> ArrayList<V> excludeDeletedVersionsIfNeeded(ArrayList<V> versionDatas) {
        if (!policyVersion2) {
            return versionDatas;
        }

        Iterator<V> iter = versionDatas.iterator();
        while (iter.hasNext()) {
            V versionData = iter.next();
            if (versionData.isDeleted()) {
                // Removes in place from the caller's list, so deleted versions neither count
                // toward quotas nor get flagged.
                iter.remove();
            }
        }
        return versionDatas;
    }

    private <V extends IBasicVersion> void retainAtLeastOneVersionIfNeeded(ArrayList<V> toRemove,
                                                                           ArrayList<V> versionDatas) {
        // Sliced ranges always keep each bucket's first version, so everything can be flagged only
        // when every populated range has interval -1. Then toRemove lists versions newest first,
        // and index 0, the newest, is the one spared.
        if (policyVersion2 && toRemove.size() > 0 && toRemove.size() >= versionDatas.size()) {
            toRemove.remove(0);
        }
    }

    private <V extends IBasicVersion> void addRangesForAdditionalYearsIfNecessary(ArrayList<V> versionDatas) {
        // save the oldest version if it needs a place to go
        V oldestVersion = versionDatas.get(0);
        long versionTs = oldestVersion.getVersionTimestamp();
        Range lastRange = ranges.get(ranges.size() - 1);
        if (versionTs < lastRange.getBeginningOfRange()) {
            // Example: an oldest version 1.2 years before the previous-year start gives ceil(1.2)
            // = 2 added ranges.
            int numToAdd = (int) Math.ceil((lastRange.getBeginningOfRange() - versionTs) / (double) Duration.YEAR);
            addRangesForAdditionalYears(numToAdd, lastRange);
        }
    }

    private void addRangesForAdditionalYears(int numRangesToAdd, Range lastRange) {
        for (int i = 0; i < numRangesToAdd; i++) {
            // Each added range starts one more YEAR back and copies that range's interval and
            // quota; the start of the next newer range bounds it.
            long beginningOfYear = lastRange.getBeginningOfRange() - (Duration.YEAR * (1 + i));
            Range prevYear = new Range(beginningOfYear, lastRange);
            ranges.add(prevYear);
        }
    }

    /**
     * Holds one time span's versions. For each interval-sized bucket aligned to the range start,
     * the newest version is kept and the bucket's older versions go into a Slice as removal
     * candidates.
     */
    private class Range<V extends IBasicVersion> {
        private ArrayList<V> versions = new ArrayList<>();
        private final long beginningOfRange;
        private final long interval;
        private final long numVersionsToKeep;
        private ArrayList<Slice<V>> slices = new ArrayList<>();

        /**
         * numVersionsKept counts bucket starters and later the extras chosen to keep;
         * numExtraVersions is only reported by toString.
         */
        private int numVersionsKept = 0;
        private int numExtraVersions = 0;
        /**
         * Long.MAX_VALUE makes the first version always open a bucket.
         */
        private long startOfSlice = Long.MAX_VALUE;
        /**
         * Created lazily on a bucket's first extra version, so a bucket with a single version has
         * no slice.
         */
        private Slice slice = null;

        public Range(long beginningOfRangeMs, long durationMs, int intervalMinutes) {
            this.beginningOfRange = beginningOfRangeMs;
            if (intervalMinutes > 0) {
                // Example: last90 spans 82 days, so an interval of 1440 minutes keeps 82 versions,
                // and 10080 minutes (seven days) gives 11 with a remainder, so it keeps 12.
                this.interval = intervalMinutes * 60L * 1000;
                long quotient = durationMs / interval;
                long remainder = durationMs % interval;
                this.numVersionsToKeep = quotient + (remainder > 0 ? 1 : 0);
            } else if (intervalMinutes == -1) {
                // The -1 sentinel has a quota of zero, so every version in the range is removed.
                this.interval = -1;
                this.numVersionsToKeep = 0;
            } else {
                this.interval = 0;
                // A zero interval means unlimited; addVersion drops versions, so none is ever
                // removed here.
                this.numVersionsToKeep = Long.MAX_VALUE;
            }
        }

        /**
         * Per-run fields start from their field initializers, and only the spacing and quota are
         * copied.
         */
        public Range(long beginningOfRangeMs, Range other) {
            this.beginningOfRange = beginningOfRangeMs;
            this.interval = other.interval;
            this.numVersionsToKeep = other.numVersionsToKeep;
        }

        public int getNumVersionsInRange() {
            return versions.size();
        }

        public long getBeginningOfRange() {
            return beginningOfRange;
        }

        public long getNumVersionsToKeep() {
            return numVersionsToKeep;
        }

        public void reset() {
            versions = new ArrayList<>();
            slices = new ArrayList<>();
            numVersionsKept = 0;
            numExtraVersions = 0;
            startOfSlice = Long.MAX_VALUE;
            slice = null;
        }

        public void addVersion(V version) {
            if (interval == 0) {
                log.trace("LVOT:: Version skipped, UNLIMITED: {}; {}", version, this);
            } else {
                versions.add(version);
            }
        }

        private void addVersionsToSlices() {
            for (V version : versions) {
                addVersionToSlice(version);
            }
        }

        public void addVersionToSlice(V version) {
            long versionTimestamp = version.getVersionTimestamp();
            if (versionTimestamp < startOfSlice) {
                setUpStateForNewSliceAndIncrementVersionsKept(versionTimestamp);
            } else {
                addToSlice(version);
            }
            log.trace("LVOT:: {}, {}, {}, {}, {}", slice == null ? "First-retained" : slice.size(), todIfTrace(versionTimestamp), version, this);
        }

        private void setUpStateForNewSliceAndIncrementVersionsKept(long versionTimestamp) {
            // Example: with a range start of 0 and a one-day interval, a version at 5.9 days opens
            // bucket 5, versions at 5.5 and 5.1 join its slice, and one at 4.8 opens bucket 4.
            long numIntervals = (versionTimestamp - beginningOfRange) / interval;
            startOfSlice = beginningOfRange + (interval * numIntervals);
            // force slice creation
            slice = null;
            // always will keep the first one
            numVersionsKept++;
        }

        private void addToSlice(V version) {
            appendNewSliceIfNeeded();
            slice.add(version);
            numExtraVersions++;
        }

        private void appendNewSliceIfNeeded() {
            if (slice != null) {
                return;
            }
            slice = new Slice<V>();
            slices.add(slice);
        }

        public void appendVersionsToRemoveIfNeeded(ArrayList<V> toRemove) {
            try {
                if (interval == -1) {
                    log.trace("LVOT:: AppendToRemove: NO VERSIONS; {}", this);
                    toRemove.addAll(versions);
                    return;
                }

                appendVersionsToRemove(toRemove);
            } finally {
                // Resets even on failure, so the range starts empty for the next run.
                reset();
            }
        }

        private void appendVersionsToRemove(ArrayList<V> toRemove) {
            addVersionsToSlices();
            // When bucket starters alone meet the quota, every extra version is removed.
            if (retainedEnoughVersions()) {
                appendAllVersionsToRemoveFromSlices(toRemove);
            } else {
                retainExtraVersionsAndAppendRemainingToRemove(toRemove);
            }
        }

        private boolean retainedEnoughVersions() {
            return numVersionsKept >= numVersionsToKeep;
        }

        private void appendAllVersionsToRemoveFromSlices(ArrayList<V> toRemove) {
            log.trace("LVOT:: AppendToRemove: AT LIMIT; {}");
            int numSlices = slices.size();
            for (int i = 0; i < numSlices; i++) {
                Slice<V> slice = slices.get(i);
                toRemove.addAll(slice);
            }
        }

        private void retainExtraVersionsAndAppendRemainingToRemove(ArrayList<V> toRemove) {
            log.trace("LVOT:: AppendToRemove: ROOM FOR MORE; {}", this);
            distributeExtras(toRemove);
        }

        private void distributeExtras(ArrayList<V> toRemove) {
            int numSlices = slices.size();
            precalculateNumToKeepPerSlice(numSlices);
            removeVersionsUniformlyAcrossAllSlices(numSlices, toRemove);
        }

        private void precalculateNumToKeepPerSlice(int numSlices) {
            int currentSliceIndex = 0;
            // Note ranges with too many for the ranges have already been processed so we are not going to over-keep here
            while (!retainedEnoughVersions()) {
                // Works round-robin: each pass gives one more kept version to every slice with
                // spare versions. The loop ends because the range holds more versions than its
                // quota. Example: with a quota of 5, 3 buckets and slices of sizes 4 and 1, each
                // slice keeps one version, which reaches 5.
                Slice slice = slices.get(currentSliceIndex);
                boolean hasMore = slice.hasMoreAvailableVersions();
                if (hasMore) {
                    // this slice needs more
                    slice.incrementNumToKeep();
                    numVersionsKept++;
                }

                // just move on to the next index no matter what
                currentSliceIndex = ++currentSliceIndex == numSlices ? 0 : currentSliceIndex;
            }
        }

        private void removeVersionsUniformlyAcrossAllSlices(int numSlices, ArrayList<V> toRemove) {
            for (int i = 0; i < numSlices; i++) {
                Slice<V> slice = slices.get(i);
                int totalNumExtraVersions = slice.size();
                int numToKeep = slice.getNumToKeep();

                if (numToKeep == 0) {
                    toRemove.addAll(slice);
                } else if (numToKeep == 1 && totalNumExtraVersions > 1) {
                    removeAllExceptOldest(slice, totalNumExtraVersions, toRemove);
                } else {
                    removeVersionsUniformlyWithinSlice(slice, totalNumExtraVersions, numToKeep, toRemove);
                }
            }
        }

        private void removeAllExceptOldest(Slice<V> slice, int numVersionsInSlice, ArrayList<V> toRemove) {
            // Slices hold versions newest first, so the last index is the oldest one.
            for (int j = 0; j < numVersionsInSlice - 1; j++) { // -1 so we keep the oldest version if we have more than one
                V version = slice.get(j);
                toRemove.add(version);
            }
        }

        private void removeVersionsUniformlyWithinSlice(Slice<V> slice, int numVersionsInSlice, int numVersionsToKeep, ArrayList<V> toRemove) {
            int numToRemove = numVersionsInSlice - numVersionsToKeep;

            if (numToRemove <= 0) {
                return;
            }

            // Example: 7 versions, keep 3. The step starts at 7/3 = 2, so the method keeps index
            // 1, then index 3 with step 5/2 = 2, then index 6 with step 3/1 = 3, and removes
            // indexes 0, 2, 4 and 5.
            int numLeft = numVersionsInSlice;
            int numLeftToKeep = numVersionsToKeep;
            int count = 0;
            // numLeft exceeds numLeftToKeep here, so the step is at least 1.
            int nextVersionNum = numLeft / numLeftToKeep;

            for (int j = 0; j < numVersionsInSlice; j++) {
                V version = slice.get(j);
                count++;
                numLeft--;

                if (count >= nextVersionNum && numLeftToKeep > 0) {
                    numLeftToKeep--;
                    count = 0;
                    if (numLeftToKeep > 0) {
                        nextVersionNum = (numLeft / numLeftToKeep);
                    }
                } else {
                    toRemove.add(version);
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Range[ ");
            builder.append("beginningOfRange=").append(tod(beginningOfRange));
            builder.append(", interval=").append(interval);
            builder.append(", numVersionsToKeep=").append(numVersionsToKeep);
            builder.append(", numVersionsKept=").append(numVersionsKept);
            builder.append(", numExtraVersions=").append(numExtraVersions);
            builder.append(", startOfSlice=").append(startOfSlice == Long.MAX_VALUE ? "NA" : tod(startOfSlice));
            builder.append(", #slices=").append(slices.size());
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * An extra-version bucket plus how many of its versions the round-robin decided to keep.
     */
    private class Slice<V extends IBasicVersion> extends ArrayList<V> {
        private static final long serialVersionUID = 6602875557903635500L;
        private int numToKeep;

        public int getNumToKeep() {
            return numToKeep;
        }

        public void incrementNumToKeep() {
            numToKeep++;
        }

        public boolean hasMoreAvailableVersions() {
            return size() > numToKeep;
        }

        @Override
        public String toString() {
            return "Slice [numToKeep=" + numToKeep + ", " + super.toString() + "]";
        }
    }

    private interface Duration {
        // eight days
        public static final long WEEK = 8L * 24 * 60 * 60 * 1000;
        public static final long NINETY_DAYS = 90L * 24 * 60 * 60 * 1000;
        /**
         * Fixed millisecond spans ignore leap days and daylight-saving shifts.
         */
        public static final long YEAR = 365L * 24 * 60 * 60 * 1000;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("[ ");
        builder.append("policy=").append(policy);
        builder.append(", endOfDay=").append(tod(endOfDay));
        builder.append(", ranges=(").append(ranges.size()).append(")").append(ranges);
        builder.append("]");
        return builder.toString();
    }

    private static String tod(long tz) {
        // Date.toString formats in the JVM default zone, not the calculator's timeZone.
        return new Date(tz).toString();
    }

    private static String todIfTrace(long timestamp) {
        // Returns null so no date string is built when trace logging is off.
        if (log.isTraceEnabled()) {
            return tod(timestamp);
        } else {
            return null;
        }
    }
}
