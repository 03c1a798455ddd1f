package com.ixlatra.common;

import com.ixlatra.service.migration.Status;

/**
 * The user migration service: runs USMT backup and restore jobs.
 */
public interface IMigrationService {

    Status getStatus();

    boolean backup();

    boolean restore();

    /**
     * @return days between migration backups
     */
    int getFrequency();

    boolean isEnabled();

    long getLastSuccessfulBackup();

    void stop();
}
