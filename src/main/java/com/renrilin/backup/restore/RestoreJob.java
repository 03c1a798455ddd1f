/*
 * Holds one restore request as a serializable record that can be stored and reloaded between
 * restores or sessions: which backup it reads, the path sets and point-in-time timestamps chosen,
 * output options, progress counters and completion state. Callers fill it through setters and
 * addRestoreGroup, then poll isAvailable, which combines the completed flag with the pause window
 * from resumeTime. The groups list doubles as the lock for the group-derived caches, which are
 * transient and rebuilt lazily after deserialization, as are the ciphers. Identity for equals,
 * hashCode and compareTo rests on restoreId alone.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.DataKey;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Restore definition container that will persistenize between restores or sessions
 */
public class RestoreJob implements Serializable, Comparable<RestoreJob> {
    static final long serialVersionUID = -8783659350017400004L;

    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000, added to the current time by
     * setErrorDelay.
     */
    private static final long ERROR_DELAY = 60L * 60 * 1000;

    private long restoreId;

    private int userId;

    private long sourceId;

    private long targetId;

    /**
     * Guarded by synchronizing on the list itself; every group accessor and both lazy caches below
     * take this same lock.
     */
    private LinkedList<RestoreGroup> groups = new LinkedList<RestoreGroup>();

    private String restorePath;

    private boolean overwrite = true;

    private boolean validate = true;

    private boolean allVersions;

    private FileId lastRestoreFileId;

    /**
     * Stays -1 until a caller sets it, and readObject restores -1 when an older stream carries no
     * value for osGid.
     */
    private long osUid = -1;

    private long osGid = -1;

    private boolean useOsUids;

    private boolean includeDeleted;

    private boolean restoreFullPath = false;

    private long resumeTime;

    private boolean completed;

    private Long completedTimeInMillis;

    private boolean canceled;

    private boolean localRestore;

    private int numFilesToRestore;

    private long numBytesToRestore;

    private int numFilesRestored;

    private long numBytesRestored;

    @Deprecated
    private String dataPassword;

    /**
     * Transient cache filled on first call to getAllTopLevelPaths; null after deserialization, so
     * it is rebuilt from the groups.
     */
    private transient ArrayList<Path> allTopLevelPaths;

    /**
     * Transient cache for hasDuplicateTopLevelPaths; a Boolean rather than boolean so null can
     * mean not yet computed.
     */
    private transient Boolean duplicateTopLevelNames;

    private int problemCount;

    private int failedChecksumCount;

    private long sessionTimestamp;

    private PushRestorePacket pushRestorePacket;

    /**
     * Raw key bytes kept in serialized form so the ciphers can be recreated after reload.
     */
    private byte[] privateKey;

    /**
     * Built lazily from privateKey by getBackupCiphers and not serialized.
     */
    private transient BackupCiphers ciphers;

    private long sessionId;

    private long acceptingGuid;

    private long nodeGuid;

    private RestoreType restoreType;

    private Long holdUid;

    public RestoreJob(int userId, BackupId backupId) {
        this(userId, backupId.getSourceGuid(), backupId.getTargetGuid());
    }

    /**
     * Used for new jobs; the protected constructor below lets a caller supply an existing restore
     * id instead.
     */
    public RestoreJob(int userId, long sourceId, long targetId) {
        // by default, give the restore a newly generated id
        this(UniqueId.generateId(), userId, sourceId, targetId);
    }

    protected RestoreJob(long restoreId, int userId, long sourceId, long targetId) {
        this.userId = userId;
        this.restoreId = restoreId;
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public int getUserId() {
        return userId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    protected void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public BackupId getBackupId() {
        return new BackupId(sourceId, targetId);
    }

    /**
     * Completed is tested before paused, so a job that is both reports "completed". When b is
     * non-null and the job is skipped, a line is appended; the {n,number,#} pattern prints ids
     * without grouping separators, e.g. job=123456789 rather than 123,456,789.
     */
    public boolean isAvailable(StringBuilder b) {
        boolean available = true;
        String reason = null;
        if (isCompleted()) {
            reason = "completed";
            available = false;
        } else if (isPaused()) {
            reason = "paused";
            available = false;
        }
        if (!available && b != null) {
            b.append(MessageFormat.format("    SKIP ({0}) - job={1,number,#}, target={2,number,#}\n", reason,
                getRestoreId(), getTargetId()));
        }
        return available;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isLocalRestore() {
        return localRestore;
    }

    public void setLocalRestore(boolean localRestore) {
        this.localRestore = localRestore;
    }

    public void addRestoreGroup(PathSet pathSet, long timestamp) {
        synchronized (groups) {
            groups.add(new RestoreGroup(pathSet, timestamp));
        }
    }

    protected void addAllRestoreGroups(List<RestoreGroup> lGroups) {
        synchronized (groups) {
            groups.addAll(lGroups);
        }
    }

    /**
     * Returns a snapshot copied under the lock, so callers can iterate without holding it while
     * other threads add groups.
     */
    protected List<RestoreGroup> getRestoreGroups() {
        synchronized (groups) {
            return new ArrayList<RestoreGroup>(groups);
        }
    }

    /**
     * Concatenates the top-level paths of every group in list order, computing once and returning
     * the same cached list on later calls.
     */
    public Collection<Path> getAllTopLevelPaths() {
        synchronized (groups) {
            if (null == allTopLevelPaths) {
                allTopLevelPaths = new ArrayList<Path>();
                for (RestoreGroup group : groups) {
                    allTopLevelPaths.addAll(group.getPathSet().getTopLevelPaths());
                }
            }
            return allTopLevelPaths;
        }
    }

    /**
     * Detects two top-level paths sharing a final name: e.g. /a/x and /b/x give the name set {x}
     * of size 1 against 2 paths, so the result is true. Calling getAllTopLevelPaths while already
     * holding the groups lock is allowed because Java monitors are reentrant.
     */
    public boolean hasDuplicateTopLevelPaths() {
        synchronized (groups) {
            if (null == duplicateTopLevelNames) {
                Collection<Path> paths = getAllTopLevelPaths();
                Set<String> s = new HashSet<String>(paths.size());
                for (Path p : paths) {
                    s.add(p.getName());
                }

                duplicateTopLevelNames = (s.size() != paths.size());
            }
            return duplicateTopLevelNames;
        }
    }

    public String getRestorePath() {
        return restorePath;
    }

    public void setRestorePath(String restorePath) {
        this.restorePath = restorePath;
    }

    /**
     * A null restorePath means files go back to where they came from; any non-null value, even
     * empty, counts as an alternate location.
     */
    public boolean isOriginalLocation() {
        return null == restorePath;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public boolean isAllVersions() {
        return allVersions;
    }

    public void setAllVersions(boolean allVersions) {
        this.allVersions = allVersions;
    }

    public FileId getLastRestoreFileId() {
        return lastRestoreFileId;
    }

    public void setLastRestoreFileId(FileId lastRestoreFileId) {
        this.lastRestoreFileId = lastRestoreFileId;
    }

    public int getNumFilesToRestore() {
        return numFilesToRestore;
    }

    public void setNumFilesToRestore(int numFilesToRestore) {
        this.numFilesToRestore = numFilesToRestore;
    }

    public long getNumBytesToRestore() {
        return numBytesToRestore;
    }

    public int getNumFilesRestored() {
        return numFilesRestored;
    }

    public void setNumFilesRestored(int numFilesRestored) {
        this.numFilesRestored = numFilesRestored;
    }

    public long getNumBytesRestored() {
        return numBytesRestored;
    }

    public void setNumBytesRestored(long numBytesRestored) {
        this.numBytesRestored = numBytesRestored;
    }

    public void setNumBytesToRestore(long numBytesToRestore) {
        this.numBytesToRestore = numBytesToRestore;
    }

    public long getRestoreId() {
        return restoreId;
    }

    public void generateRestoreId() {
        restoreId = UniqueId.generateId();
    }

    public long getOsUid() {
        return osUid;
    }

    public void setOsUid(long osUid) {
        this.osUid = osUid;
    }

    public long getOsGid() {
        return osGid;
    }

    public void setOsGid(long osGid) {
        this.osGid = osGid;
    }

    public boolean isUseOsUids() {
        return useOsUids;
    }

    public void setUseOsUids(boolean useOsUids) {
        this.useOsUids = useOsUids;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public void setIncludeDeleted(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }

    public boolean isRestoreFullPath() {
        return restoreFullPath;
    }

    public void setRestoreFullPath(boolean restoreFullPath) {
        this.restoreFullPath = restoreFullPath;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    /**
     * Pushes resumeTime one hour past now, which makes isPaused true and isAvailable false until
     * that time passes.
     */
    public void setErrorDelay() {
        setResumeTime(System.currentTimeMillis() + ERROR_DELAY);
    }

    public boolean isPaused() {
        return getRemainingResumeInMillis() > 0;
    }

    /**
     * Clamped at zero so a past resumeTime never yields a negative value: resumeTime 10,000 with
     * now 7,000 gives 3,000 (paused); with now 12,000 gives 0 (not paused). The default resumeTime
     * of 0 therefore never pauses.
     */
    public long getRemainingResumeInMillis() {
        long remaining = resumeTime - Time.getNowInMillis();
        return remaining > 0 ? remaining : 0;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Long getCompletedTimeInMillis() {
        return completedTimeInMillis;
    }

    /**
     * Marking complete stamps the current time and records the problem counts; clearing it drops
     * the timestamp but leaves the previous counts in place.
     */
    public void setCompleted(boolean completed, int problems, int failedChecksum) {
        this.completed = completed;
        if (completed) {
            completedTimeInMillis = Time.getNowInMillis();
            this.problemCount = problems;
            this.failedChecksumCount = failedChecksum;
        } else {
            this.completedTimeInMillis = null;
        }
    }

    public int getProblemCount() {
        return problemCount;
    }

    public int getFailedChecksumCount() {
        return failedChecksumCount;
    }

    @Deprecated
    public String getDataPassword() {
        return dataPassword;
    }

    @Deprecated
    public void setDataPassword(String dataPassword) {
        this.dataPassword = dataPassword;
    }

    public long getSessionTimestamp() {
        return sessionTimestamp;
    }

    public void setSessionTimestamp(long sessionTimestamp) {
        this.sessionTimestamp = sessionTimestamp;
    }

    public PushRestorePacket getPushRestorePacket() {
        return pushRestorePacket;
    }

    public void setPushRestorePacket(PushRestorePacket pushRestorePacket) {
        this.pushRestorePacket = pushRestorePacket;
    }

    /**
     * True once setDataKey has stored key bytes; getBackupCiphers builds its ciphers from these
     * bytes.
     */
    public boolean hasDataKey() {
        return privateKey != null;
    }

    public void setDataKey(DataKey dataKey) {
        privateKey = dataKey.array();
    }

    /**
     * Created on first use and reused; after deserialization the transient field is null, so the
     * ciphers are rebuilt from the stored key bytes.
     */
    public BackupCiphers getBackupCiphers() {
        if (ciphers == null) {
            ciphers = new BackupCiphers(new DataKey(privateKey));
        }
        return ciphers;
    }

    public RestoreType getRestoreType() {
        return restoreType;
    }

    public void setRestoreType(RestoreType type) {
        restoreType = type;
    }

    public long getAcceptingGuid() {
        return acceptingGuid;
    }

    public void setAcceptingGuid(long acceptingGuid) {
        this.acceptingGuid = acceptingGuid;
    }

    public long getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(long nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public Long getHoldUid() {
        return holdUid;
    }

    public void setHoldUid(Long holdUid) {
        this.holdUid = holdUid;
    }

    /**
     * Compares explicitly instead of subtracting, since the difference of two longs can overflow
     * and flip sign, which would break the ordering.
     */
    @Override
    public int compareTo(RestoreJob o) {
        long thisVal = this.restoreId;
        long anotherVal = o.restoreId;
        return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
    }

    /**
     * Folds the high 32 bits of the id into the low 32 with XOR, the same scheme as Long.hashCode,
     * so jobs equal by restoreId hash alike.
     */
    @Override
    public int hashCode() {
        return (int) (restoreId ^ (restoreId >>> 32));
    }

    /**
     * Copies options, progress and state from another job but not its restoreId, userId, sourceId,
     * targetId, sessionId, data password or key bytes. Completion goes through setCompleted, so
     * the completed time becomes now rather than the other job's time. Groups are appended to any
     * already held, not replaced.
     */
    protected void copy(RestoreJob job) {
        setRestorePath(job.getRestorePath());
        setOverwrite(job.isOverwrite());
        setValidate(job.isValidate());
        setAllVersions(job.isAllVersions());
        setLastRestoreFileId(job.getLastRestoreFileId());
        setIncludeDeleted(job.isIncludeDeleted());
        setRestoreFullPath(job.isRestoreFullPath());
        setOsUid(job.getOsUid());
        setOsGid(job.getOsGid());
        setUseOsUids(job.isUseOsUids());
        setCompleted(job.isCompleted(), job.getProblemCount(), job.getFailedChecksumCount());
        setResumeTime(job.getResumeTime());
        setCanceled(job.isCanceled());
        setLocalRestore(job.isLocalRestore());
        setNumFilesToRestore(job.getNumFilesToRestore());
        setNumBytesToRestore(job.getNumBytesToRestore());
        setNumFilesRestored(job.getNumFilesRestored());
        setNumBytesRestored(job.getNumBytesRestored());
        setSessionTimestamp(job.getSessionTimestamp());
        setPushRestorePacket(job.getPushRestorePacket());
        setAcceptingGuid(job.getAcceptingGuid());
        setRestoreType(job.getRestoreType());
        setNodeGuid(job.getNodeGuid());
        setHoldUid(job.getHoldUid());
        copyRestoreGroups(job);
    }

    protected void copyRestoreGroups(RestoreJob job) {
        groups.addAll(job.getRestoreGroups());
    }

    /**
     * Besides another job with the same restoreId, a bare Long equal to the id also matches, so a
     * job can be looked up by id in code that calls equals on the job.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RestoreJob) {
            RestoreJob other = (RestoreJob) obj;
            return this.restoreId == other.restoreId;
        } else if (obj instanceof Long) {
            return this.restoreId == ((Long) obj).longValue();
        } else {
            return false;
        }
    }

    /**
     * A non-static inner class, so serializing a group also writes a reference to its enclosing
     * RestoreJob.
     */
    public class RestoreGroup implements Serializable {

        static final long serialVersionUID = 3026851673905437012L;

        private final PathSet pathSet;

        private final long timestamp;

        public RestoreGroup(PathSet pathSet, long timestamp) {
            this.pathSet = pathSet;
            this.timestamp = timestamp;
        }

        public PathSet getPathSet() {
            return pathSet;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RestoreGroup[");
            buffer.append("pathSet = ").append(pathSet);
            buffer.append(", timestamp = ").append(timestamp);
            buffer.append("]");
            return buffer.toString();
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // hashCode is derived from restoreId, so this prefix identifies the job rather than the
        // object instance.
        b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        toString(b);
        b.append(", groups=").append(groups);
        b.append("]");

        return b.toString();
    }

    /**
     * Serialization does not run constructors or field initializers, and defaultReadObject leaves
     * fields absent from the stream untouched, so setting osGid first makes such streams yield -1
     * instead of 0.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        osGid = (long) -1;
        in.defaultReadObject();
    }

    /**
     * Shared field dump used by toString; protected so a subclass can extend it. The push packet
     * and holdUid are printed only when non-null.
     */
    protected void toString(StringBuilder b) {
        b.append(restoreId);
        b.append(", " + sourceId + ":" + targetId);
        b.append(", userId=").append(userId);
        b.append(", acceptingGuid=").append(acceptingGuid);
        b.append(", restorePath=").append(restorePath);
        b.append(", problemCount=").append(problemCount);
        b.append(", failedChecksumCount=").append(failedChecksumCount);
        b.append(", overwrite=").append(overwrite);
        b.append(", validate=").append(validate);
        b.append(", allVersions=").append(allVersions);
        b.append(", lastRestoreFileId=").append(lastRestoreFileId);
        b.append(", osUid=").append(osUid);
        b.append(", osGid = ").append(osGid);
        b.append(", useOsUids = ").append(useOsUids);
        b.append(", includeDeleted=").append(includeDeleted);
        b.append(", resumeTime=").append(resumeTime);
        b.append(", completed=").append(completed);
        b.append(", canceled=").append(canceled);
        b.append(", localRestore=").append(localRestore);
        b.append(", numFilesToRestore=").append(numFilesToRestore);
        b.append(", numBytesToRestore=").append(numBytesToRestore);
        b.append(", numFilesRestored=").append(numFilesRestored);
        b.append(", numBytesRestored=").append(numBytesRestored);
        b.append(", sessionTimestamp=").append(sessionTimestamp);

        if (pushRestorePacket != null) {
            b.append(", pushRestorePacket=").append(pushRestorePacket);
        }

        if (holdUid != null) {
            b.append(", holdUid=").append(holdUid);
        }
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }
}
