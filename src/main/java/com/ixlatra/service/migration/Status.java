package com.ixlatra.service.migration;

/**
 * State of the migration service's single USMT job.
 */
public enum Status {
    Stopped, BackingUp, Restoring
}
