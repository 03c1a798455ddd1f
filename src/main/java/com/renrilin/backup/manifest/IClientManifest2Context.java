/*
 * Supplies a client manifest with its data files, backup stats, backup id, source and target ids,
 * and whether this side is the backup target.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.save.BackupStats;

public interface IClientManifest2Context {

    ManifestDataFiles getDataFiles();

    BackupStats getStats();

    BackupId getBackupId();

    boolean isBackupTarget();

    long getTargetId();

    long getSourceId();

}
