/*
 * Backup health levels, declared in order from worst to best.
 */
package com.ixlatra.service.backup;

public enum BackupStatus {
    SEVERE, WARNING, SAFE
}
