/*
 * Reports that one file version failed to restore under a restore job. The job id cannot change
 * once built, while the file version stays replaceable through its setter.
 */
package com.ixlatra.service.event;

import com.renrilin.backup.manifest.IFileVersion;

public class FileRestoreFailedServiceEvent implements IServiceEvent {

    private final long restoreJobId;
    private IFileVersion fileVersion;

    public FileRestoreFailedServiceEvent(long restoreJobId, IFileVersion fileVersion) {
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
