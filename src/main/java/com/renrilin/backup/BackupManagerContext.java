/*
 * Bundles the collaborators a backup manager works with into one holder: the message provider,
 * this node's backup identity, the backup config, the archive maintenance manager and the volume
 * watcher. All five fields are final and set only by the constructor, so one instance can be
 * passed around in place of five arguments.
 */
package com.renrilin.backup;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.os.VolumeWatcher;

public class BackupManagerContext {

    private final IMessageProvider provider;
    private final IBackupIdentity self;
    private final BackupConfig backupConfig;
    private final ArchiveMaintenanceManager maintenanceManager;
    private final VolumeWatcher volumeWatcher;

    /**
     * No argument is checked; a null passed here is simply returned later by the matching getter.
     */
    public BackupManagerContext(IMessageProvider provider, IBackupIdentity self, BackupConfig backupConfig,
            ArchiveMaintenanceManager maintenanceManager, VolumeWatcher volumeWatcher) {
        this.provider = provider;
        this.self = self;
        this.backupConfig = backupConfig;
        this.maintenanceManager = maintenanceManager;
        this.volumeWatcher = volumeWatcher;
    }

    public IMessageProvider getProvider() {
        return provider;
    }

    public IBackupIdentity getSelf() {
        return self;
    }

    public BackupConfig getBackupConfig() {
        return backupConfig;
    }

    public ArchiveMaintenanceManager getMaintenanceManager() {
        return maintenanceManager;
    }

    public VolumeWatcher getVolumeWatcher() {
        return volumeWatcher;
    }

}
