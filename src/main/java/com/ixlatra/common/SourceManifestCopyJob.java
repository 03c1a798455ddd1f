package com.ixlatra.common;

import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.io.CopyJob;

/**
 * The job that moves the backup archive (manifest) of one source and target pair to a new folder.
 */
public class SourceManifestCopyJob extends CopyJob {

    private static final long serialVersionUID = 2212493174052405466L;

    private final long sourceGuid;
    private final long targetGuid;
    private BackupServerProperties sourceManifestProperties;
    /**
     * What becomes of the archive in the old folder once the move is done; CONFLICT_OVERWRITE
     * deletes it, anything else keeps it.
     */
    private Option oldArchiveRetention;

    public SourceManifestCopyJob(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    /**
     * @return the folder the archive moves to, or null before the move is set up
     */
    public String getDestination() {
        final CopyTask task = getFirstTask();
        return task != null ? task.getDestination() : null;
    }

    public void setSourceManifestProperties(BackupServerProperties sourceManifestProperties) {
        this.sourceManifestProperties = sourceManifestProperties;
    }

    public Option getOldArchiveRetention() {
        return oldArchiveRetention;
    }

    @Override
    public String toString() {
        return super.toString() + "[sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + "]";
    }
}
