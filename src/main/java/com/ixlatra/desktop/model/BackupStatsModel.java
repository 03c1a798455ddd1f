/*
 * Base for models that each hold one BackupStats snapshot for a computer and expose it to the UI.
 * At construction a model is fixed to either the source side or the target side, and setStats
 * checks the snapshot against that guid before notifying listeners. Every accessor treats a null
 * snapshot as empty and returns 0, false or null rather than failing. toString opens a bracketed
 * description that subclasses finish.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupStats;

import java.text.MessageFormat;

public abstract class BackupStatsModel<T extends BackupStats> extends Model {

    protected T stats;
    private final long guid;
    /**
     * True when the guid is the snapshot's source id, false when it is the target id.
     */
    private final boolean source;

    public BackupStatsModel(long guid, boolean source) {
        this.guid = guid;
        this.source = source;
    }

    public long getGuid() {
        return guid;
    }

    public boolean isTarget() {
        return !source;
    }

    public boolean isSource() {
        return source;
    }

    public T getStats() {
        return stats;
    }

    /**
     * Null is accepted and makes the model empty; listeners are notified in both cases. The id
     * assertions run only when assertions are enabled.
     */
    public void setStats(T stats) {
        this.stats = stats;
        if (stats != null) {
            if (!source) {
                assert (stats.getTargetId() == guid);
            } else {
                assert (stats.getSourceId() == guid);
            }
        }
        notifyUpdate();
    }

    @Override
    public void notifyUpdate() {
        super.notifyUpdate();
    }

    public boolean isEmpty() {
        return (stats == null);
    }

    public int getNumFilesBackedUp() {
        return !isEmpty() ? stats.getNumFilesBackedUp() : 0;
    }

    public double getSendRateInBytesPerSec() {
        return !isEmpty() ? stats.getSendRateInBytesPerSec() : 0;
    }

    public double getReceiveRateInBytesPerSec() {
        return !isEmpty() ? stats.getReceiveRateInBytesPerSec() : 0;
    }

    public double getCompletedRateInBytesPerSec() {
        return !isEmpty() ? stats.getSessionCompletedRateInBytesPerSec() : 0;
    }

    public long getLastBackupTimestamp() {
        return !isEmpty() ? stats.getLastBackupTimestamp() : 0;
    }

    public long getManifestSize() {
        return !isEmpty() ? stats.getManifestSize() : 0;
    }

    public boolean isOutOfSpace() {
        return !isEmpty() ? stats.isOutOfSpace() : false;
    }

    public OutOfSpaceStats getOutOfSpace() {
        return !isEmpty() ? stats.getOutOfSpace() : null;
    }

    public boolean isMaintaining() {
        if (!isEmpty()) {
            ArchiveMaintenanceStats s = stats.getArchiveMaintenanceStats();
            return (s != null) ? s.isRunning() : false;
        } else {
            return false;
        }
    }

    /**
     * True only when the archive maintenance stats report a QUEUED reduce state; an empty model or
     * missing maintenance stats give false.
     */
    public boolean isQueueued() {
        ArchiveMaintenanceStats s = getArchiveMaintenanceStats();
        if (s != null) {
            return s.getReduceState() == BackupArchiveProperties.ReduceState.QUEUED;
        }
        return false;
    }

    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        return !isEmpty() ? stats.getArchiveMaintenanceStats() : null;
    }

    public BackupNotReadyCode getBackupNotReadyCode() {
        return !isEmpty() ? stats.getBackupNotReadyCode() : null;
    }

    public boolean isValidating() {
        return !isEmpty() ? stats.isValidating() : false;
    }

    public boolean isBackupReady() {
        return !isEmpty() ? stats.isBackupReady() : false;
    }

    public boolean isBackingUp() {
        return !isEmpty() ? stats.isBackingUp() : false;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Leaves "[ " open for subclasses to close with " ]". With source 5 and target 9 the
        // result is for example "Name@hash[ (5 --> 9), outOfSpace".
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        if (!isEmpty()) {
            buffer.append(MessageFormat.format("({0} --> {1})", stats.getSourceId(), stats.getTargetId()));
            if (isOutOfSpace()) {
                buffer.append(", outOfSpace");
            }
            if (getBackupNotReadyCode() != null) {
                buffer.append(", backupNotReadyCode=" + getBackupNotReadyCode());
            }
        }
        return buffer.toString();
    }

}
