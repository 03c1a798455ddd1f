/*
 * Reports that one file version finished restoring under a restore job. The job id is fixed at
 * construction, but the file version can be replaced later through the setter.
 */
package com.ixlatra.service.event;

import com.renrilin.backup.manifest.IFileVersion;

public class FileRestoreDoneServiceEvent implements IServiceEvent {

    private final long restoreJobId;
    private IFileVersion fileVersion;

    public FileRestoreDoneServiceEvent(long restoreJobId, IFileVersion fileVersion) {
        this.restoreJobId = restoreJobId;
        this.fileVersion = fileVersion;
    }

    public IFileVersion getFileVersion() {
        return this.fileVersion;
    }

    public void setFileVersion(IFileVersion fileVersion) {
        this.fileVersion = fileVersion;
    }

    public long getRestoreJobId() {
        return this.restoreJobId;
    }

}
