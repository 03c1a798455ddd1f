/*
 * Wraps one restore job together with its source and target computers and, once set, the live
 * progress stats for it. Counts come from the stats while a restore is running and from the job
 * otherwise; setJob and setStats both notify observers. Equality, hashing, ordering and toString
 * all delegate to the wrapped job, which setJob replaces in place.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.utils.FileUtils;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.io.path.Path;
import com.renrilin.utils.MathUtils;

import java.util.Collection;

public class RestoreJobModel extends Model implements Comparable<RestoreJobModel> {
    private final ComputerModel source;

    private final ComputerModel target;

    private RestoreJob job;

    private RestoreStats stats;

    public RestoreJobModel(RestoreJob job, ComputerModel source, ComputerModel target) {
        // All three are required; the getters below use job without null checks.
        assert target != null;
        assert source != null;
        assert job != null;
        this.target = target;
        this.source = source;
        this.job = job;
    }

    public long getId() {
        return job.getRestoreId();
    }

    public void setJob(RestoreJob job) {
        assert job != null;
        this.job = job;
        notifyUpdate();
    }

    public long getTargetId() {
        return job.getTargetId();
    }

    public long getSourceId() {
        return job.getSourceId();
    }

    public ComputerModel getTarget() {
        return target;
    }

    public ComputerModel getSource() {
        return source;
    }

    public String getRestorePath() {
        return job.getRestorePath();
    }

    public boolean isOverwrite() {
        return job.isOverwrite();
    }

    public boolean isLocalRestore() {
        return job.isLocalRestore();
    }

    public boolean isValidate() {
        return job.isValidate();
    }

    public boolean isRestoringSelf() {
        final ComputerModel src = getSource();
        return src.isSelf();
    }

    public int getNumFilesToRestore() {
        return job.getNumFilesToRestore();
    }

    public long getNumBytesToRestore() {
        return job.getNumBytesToRestore();
    }

    public int getNumFilesRestored() {
        // Stats override the job's count only while isRestoring is true; stopped or finished stats
        // fall back to the job's stored figure.
        return stats != null && isRestoring() ? stats.getNumFilesRestored() : job.getNumFilesRestored();
    }

    public long getNumBytesRestored() {
        return stats != null && isRestoring() ? stats.getNumBytesRestored() : job.getNumBytesRestored();
    }

    public boolean isCompleted() {
        // Either source can mark completion: the job may say completed, or the stats may report
        // completion before the job is updated.
        return job != null && job.isCompleted() || stats != null && stats.isCompleted();
    }

    public Long getCompletedTimeInMillis() {
        // The job's recorded time wins; stats fill it in only when the job has none.
        Long completedTime = job.getCompletedTimeInMillis();
        if (completedTime == null && stats != null) {
            completedTime = stats.getCompletedTimeInMillis();
        }
        return completedTime;
    }

    public boolean isIncludeDeleted() {
        return job.isIncludeDeleted();
    }

    public RestoreStats getStats() {
        return stats;
    }

    public void setStats(RestoreStats stats) {
        this.stats = stats;
        notifyUpdate();
    }

    public double getCompletionRatio() {
        if (isCompleted()) {
            return 1.0;
        }
        // Whatever getRatio returns is clamped into 0..1, e.g. 1.3 becomes 1.0 and -0.2 becomes
        // 0.0. A completed job reports 1.0 without computing a ratio.
        double ratio = MathUtils.getRatio(getNumBytesRestored(), getNumBytesToRestore());
        ratio = Math.max(ratio, 0.0);
        ratio = Math.min(ratio, 1.0);
        return ratio;
    }

    public boolean isSelectedForRestore() {
        return stats != null ? stats.isSelectedForRestore() : false;
    }

    public boolean isCanceled() {
        return job != null ? job.isCanceled() : false;
    }

    public boolean isRestoring() {
        return stats != null ? stats.isRestoring() : false;
    }

    public boolean isStopped() {
        return stats != null ? stats.isStopped() : false;
    }

    public int getProblemCount() {
        int problems = 0;
        if (isRestoring()) {
            // isRestoring is true only when stats is non-null, so this dereference needs no check.
            problems = stats.getProblemCount();
        } else {
            problems = job.getProblemCount();
        }
        return problems;
    }

    @Override
    public int compareTo(RestoreJobModel o) {
        return this.job.compareTo(o.job);
    }

    @Override
    public int hashCode() {
        return job.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two models compare by their jobs; any other object is passed to the job's own equals.
        if (obj instanceof RestoreJobModel) {
            return job.equals(((RestoreJobModel) obj).job);
        }
        return job.equals(obj);
    }

    public String toString() {
        return job.toString();
    }

    public String getFileListString() {
        final Collection<Path> paths = job.getAllTopLevelPaths();
        final StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (Path path : paths) {
            // No separator goes before the first path, so three paths come out as "a, b, c" after
            // abbreviation.
            if (!first) {
                first = false;
                buf.append(", ");
            }
            first = false;
            String name = FileUtils.getAbbreviatedPath(path.getName());
            // When restoring from this computer's own backups, each name also goes through
            // SystemModel.transformMacRoot.
            if (isRestoringSelf()) {
                name = SystemModel.transformMacRoot(name);
            }
            buf.append(name);
        }
        return buf.toString();
    }
}
