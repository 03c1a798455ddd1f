/*
 * Holds per-device backup usage on top of ABackupUsageStats: session byte and rate figures,
 * archive size, two activity flags, and a map of per-backup-set stats keyed by set id.
 * setBackupSetStats stores the given sets and folds them into the inherited aggregate fields,
 * taking the earliest next times, the latest last times, OR-ed flags and summed counts. The object
 * converts to and from binary, with the superclass part first, then its own fields, then a set
 * count and each set, and to and from text as set tokens joined by "|". Readers of the set map
 * lock on the map, and the list getter returns a copy.
 */
package com.renrilin.backup.save;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.google.common.annotations.VisibleForTesting;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The per-device usage stats
 *
 */
public class BackupUsageStats extends ABackupUsageStats {

    private static final long serialVersionUID = 1406592059835868328L;
    @SuppressWarnings("hiding")
    private static final Logger log = LoggerFactory.getLogger(BackupUsageStats.class);

    /**
     * Fixed part of the toBytes buffer, which must hold the superclass bytes plus the 38 bytes
     * written here (four 8-byte numbers, two flag bytes and a 4-byte set count); each set then
     * adds 98 bytes, or the buffer puts throw BufferOverflowException.
     */
    private static final int USAGE_DATA_LEN = 128;

    interface BackupSetTokenVersion {
        public static final short ONE = 1;
    }
    public static final short BACKUP_SETS_TOKEN_VERSION = BackupSetTokenVersion.ONE;
    /**
     * Written only between sets, so three sets give "a|b|c"; the parser splits on the regex "[|]",
     * because a bare "|" in a regex would match the empty string.
     */
    private static final String SET_DELIM = "|";

    private long sessionSourceBytesCompleted;
    /**
     * Rates are kept as doubles; the AsInt accessors scale by 100 so two decimals survive as an
     * int.
     */
    private double sessionSendRate;
    private double sessionCompletedRate;
    private long archiveBytes;
    private boolean backupActivity;
    private boolean backupSystemStarted;

    /**
     * Aggregate Backup Set Stats
     */
    private final HashMap<Long,BackupSetStats> backupSetStats = new HashMap<Long,BackupSetStats>();

    public BackupUsageStats(long sourceGuid, long targetGuid, boolean backupActivity) {
        super(sourceGuid, targetGuid);
        this.backupActivity = backupActivity;
    }

    /**
     * Reads fields in exactly the order toBytes writes them; the map is filled directly without
     * re-aggregating, so the aggregate fields come from the superclass bytes.
     */
    public BackupUsageStats(ByteBuffer buf) {
        super(buf);
        sessionSourceBytesCompleted = buf.getLong();
        sessionSendRate = buf.getDouble();
        sessionCompletedRate = buf.getDouble();
        archiveBytes = buf.getLong();
        backupActivity = com.renrilin.io.Byte.toBoolean(buf.get());
        backupSystemStarted = com.renrilin.io.Byte.toBoolean(buf.get());
        int numSets = buf.getInt();
        for(int i=0; i<numSets; i++) {
        	BackupSetStats set = new BackupSetStats(buf);
        	backupSetStats.put(set.getBackupSetId(), set);
        }
    }

    @VisibleForTesting
    public BackupUsageStats(long sourceId, long targetId,
        Collection<FileTodoStats> allFileTodoStats, long sessionSourceBytesCompleted,
        double sessionCompletedRateInBytesPerSec, long archiveBytes, boolean backupActivity,
        boolean backupSystemStarted) {
        super(sourceId, targetId);
        Collection<BackupSetStats> todoStats = new ArrayList<BackupSetStats>(allFileTodoStats);
        this.setBackupSetStats(todoStats);
        this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
        this.sessionCompletedRate = sessionCompletedRateInBytesPerSec;
        this.archiveBytes = archiveBytes;
        this.backupActivity = backupActivity;
        this.backupSystemStarted = backupSystemStarted;
    }

    public long getSessionSourceBytesCompleted() {
        return sessionSourceBytesCompleted;
    }

    public void setSessionSourceBytesCompleted(long sessionSourceBytesCompleted) {
        this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
    }

    public double getSessionSendRate() {
        return sessionSendRate;
    }

    public void setSessionSendRate(final double sessionSendRate) {
        this.sessionSendRate = sessionSendRate;
    }

    /**
     * The cast truncates toward zero, so 12.345 becomes 1234 and -0.009 becomes 0.
     */
    public int getSessionSendRateAsInt() {
        return (int)(100 * getSessionSendRate());
    }

    /**
     * Inverse of the AsInt form, computed through MathUtils.getRatio with 100.0; after a round
     * trip only two decimals remain.
     */
    public void setSessionSendRateFromInt(final int sessionSendRateAsInt) {
        this.setSessionSendRate(MathUtils.getRatio(sessionSendRateAsInt, 100.0));
    }

    public double getSessionCompletedRate() {
        return sessionCompletedRate;
    }

    public void setSessionCompletedRate(double sessionCompletedRate) {
        this.sessionCompletedRate = sessionCompletedRate;
    }

    public int getSessionCompletedRateAsInt() {
        return (int)(100 * getSessionCompletedRate());
    }

    public void setSessionCompletedRateFromInt(int sessionCompletedRateAsInt) {
        this.setSessionCompletedRate(MathUtils.getRatio(sessionCompletedRateAsInt, 100.0));
    }

    public long getArchiveBytes() {
        return archiveBytes;
    }

    public void setArchiveBytes(long archiveBytes) {
        this.archiveBytes = archiveBytes;
    }

    public boolean isBackupActivity() {
        return backupActivity;
    }

    public boolean isBackupSystemStarted() {
        return backupSystemStarted;
    }

    public void setBackupSystemStarted(boolean backupSystemStatus) {
        this.backupSystemStarted = backupSystemStatus;
    }

    public BackupSetStats getBackupSetStats(Long backupSetId) {
        synchronized (backupSetStats) {
            return backupSetStats.get(backupSetId);
        }
    }

    public int getNumBackupSetStats() {
        return backupSetStats.size();
    }

    /**
     * Snapshot made under the map lock, so callers can iterate or serialize it without holding the
     * lock.
     */
    public List<BackupSetStats> getBackupSetStats() {
        synchronized (backupSetStats) {
            return new ArrayList<BackupSetStats>(backupSetStats.values());
        }
    }

    /**
     * Sets are added or replaced by id, but the totals cover only the sets passed in; entries
     * already in the map are not counted. A duplicate id keeps the later set in the map while both
     * are summed. With an empty collection the timestamps become -1, the counts 0 and the flags
     * false.
     */
    public void setBackupSetStats(Collection<BackupSetStats> sets) {
        // Combine per backup-set stats into one aggregate value for all sets
        long nextBackupTimestamp = -1;
        long lastBackupTimestamp = -1;
        long lastCompletedBackupTimestamp = -1;
        boolean scanning = false;
        int numFilesScanned = 0;
        long numBytesScanned = 0;
        int numRemainingFilesToBackup = 0;
        long numRemainingSourceBytes = 0;
        int numRetries = 0;
        boolean fileCheck = false;
        int numScheduledFiles = 0;
        long numScheduledBytes = 0;
        long nextScheduledTime = -1;
        for (BackupSetStats set : sets) {
            backupSetStats.put(set.getBackupSetId(), set);

            long tmpNext = set.getNextBackupTimestamp();
            // Minimum with a sentinel: any running value of 0 or less is replaced by the next
            // set's value. For next times 500, 0, 300 the result goes 500, then 0 (it is smaller),
            // then 300 (it replaces the non-positive 0).
            if (nextBackupTimestamp <= 0 || tmpNext < nextBackupTimestamp) {
                nextBackupTimestamp = tmpNext;
            }

            long tmpLast = set.getLastBackupTimestamp();
            // Maximum with the same sentinel rule; for 100, -1, 50 the result stays 100.
            if (lastBackupTimestamp <= 0 || tmpLast > lastBackupTimestamp) {
                lastBackupTimestamp = tmpLast;
            }

            long tmpLastCompleted = set.getLastCompletedBackupTimestamp();
            if (lastCompletedBackupTimestamp <= 0 || tmpLastCompleted > lastCompletedBackupTimestamp) {
                lastCompletedBackupTimestamp = tmpLastCompleted;
            }

            scanning |= set.isScanning();

            numFilesScanned += set.getNumFilesScanned();

            numBytesScanned += set.getNumBytesScanned();

            numRemainingFilesToBackup += set.getNumRemainingFilesToBackup();

            numRemainingSourceBytes +=
                    ((set instanceof FileTodoStats) ? ((FileTodoStats)set)
                            .getNumRemainingSourceBytesAdjustedWithTodo()
                            : set.getNumRemainingSourceBytes());

            numRetries += set.getNumRetries();

            fileCheck |= set.isFileCheck();

            numScheduledFiles += set.getNumScheduledFiles();

            numScheduledBytes += set.getNumScheduledBytes();

            long tmpNextScheduled = set.getNextScheduledTime();
            if (nextScheduledTime <= 0 || tmpNextScheduled < nextScheduledTime) {
                nextScheduledTime = tmpNextScheduled;
            }

        }

        // The totals go through the superclass setters only after the loop, so every aggregate
        // field is overwritten even when no set is given.
        setNextBackupTimestamp(nextBackupTimestamp);
        setLastBackupTimestamp(lastBackupTimestamp);
        setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
        setScanning(scanning);
        setNumFilesScanned(numFilesScanned);
        setNumBytesScanned(numBytesScanned);
        setNumRemainingFilesToBackup(numRemainingFilesToBackup);
        setNumRemainingSourceBytes(numRemainingSourceBytes);
        setNumRetries(numRetries);
        setFileCheck(fileCheck);
        setNumScheduledFiles(numScheduledFiles);
        setNumScheduledBytes(numScheduledBytes);
        setNextScheduledTime(nextScheduledTime);
    }

    /**
     * Iterates a snapshot and appends the delimiter only while another set follows; any exception
     * is logged and "" is returned.
     */
    public String backupSetStatsToTokens() {
        try {
            StringBuilder sb = new StringBuilder();
            List<BackupSetStats> sets = getBackupSetStats();
            for( Iterator<BackupSetStats> iter=sets.iterator(); iter.hasNext(); ) {
                BackupSetStats set = iter.next();
                sb.append(set.toTokens());
                if(iter.hasNext())
                    sb.append(SET_DELIM);
            }

            return sb.toString();
        } catch(Exception e) {
            log.warn("Exception converting backup sets to tokens! "+e+", "+this);
            return "";
        }
    }

    public void setBackupSetStatsFromTokens(String toks) {
        try {
            if(!LangUtils.hasValue(toks))
                return;
            // The string is trimmed before splitting, and String.split drops trailing empty
            // pieces.
            String[] values = toks.trim().split("[|]");
            List<BackupSetStats> sets = new ArrayList<BackupSetStats>();
            for(int i=0; i<values.length; i++) {
                if(LangUtils.hasValue(toks)) {
                    // Each piece is parsed with this object's source and target guids.
                    BackupSetStats set = new BackupSetStats(getSourceGuid(), getTargetGuid(),
                        values[i]);
                    sets.add(set);
                }
            }
            // Called only after every piece has parsed, so a parse exception leaves both the map
            // and the totals unchanged.
            setBackupSetStats(sets);
        } catch(Exception e) {
            log.warn("Exception parsing backup sets from tokens! "+e+", tokens="+toks+", "+this);
        }
    }

    public byte[] backupSetsToBytes() {
    	List<BackupSetStats> sets = getBackupSetStats();
        final int numSets = sets.size();
        // A 4-byte count plus 98 bytes per set; each set's toBytes must fit its share.
        ByteBuffer buf = ByteBuffer.allocate(4 + (numSets * 98));
        buf.putInt(numSets);
        for(BackupSetStats set : sets) {
        	set.toBytes(buf);
        }

        // array() returns the whole backing array at its allocated size, whatever the position;
        // flip does not shorten it.
        buf.flip();
        return buf.array();
    }

    public byte[] toBytes() {
        List<BackupSetStats> sets = getBackupSetStats();
        final int numSets = sets.size();
        ByteBuffer buf = ByteBuffer.allocate(USAGE_DATA_LEN + (numSets * 98));
        // The superclass fields come first so that the ByteBuffer constructor can read them back
        // before this class's own fields.
        toBytes(buf);
        buf.putLong(sessionSourceBytesCompleted);
        buf.putDouble(sessionSendRate);
        buf.putDouble(sessionCompletedRate);
        buf.putLong(archiveBytes);
        buf.put(com.renrilin.io.Byte.fromBoolean(backupActivity));
        buf.put(com.renrilin.io.Byte.fromBoolean(backupSystemStarted));
        buf.putInt(numSets);
        for(BackupSetStats set : sets) {
        	set.toBytes(buf);
        }

        buf.flip();
        return buf.array();
    }

    /**
     * Appends this class's fields after the superclass text and closes with "]"; the per-set stats
     * are not printed.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(super.toString());
        b.append(", sessionSourceBytesCompleted=").append(sessionSourceBytesCompleted);
        b.append(", sessionSendRate=").append(sessionSendRate);
        b.append(", sessionCompletedRate=").append(sessionCompletedRate);
        b.append(", archiveBytes=").append(archiveBytes);
        b.append(", backupActivity=").append(backupActivity);
        b.append(", backupSystemStarted=").append(backupSystemStarted);
        b.append("]");
        return b.toString();
    }

}
