/*
 * Gives a maintenance job access to a single backup entity, and branches on whether that entity is
 * a backup client. For a client it uses cache maintenance stats, the client retry list and the
 * validation-needed wakeup. Any other entity is cast to a backup server for free space and ready
 * or not-ready state. Methods that apply to only one kind of entity do nothing for the other kind.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.crypto.CryptoException;

/**
 * Intermediate class to bind the job to its resources
 */
public class ArchiveMaintenanceResource implements ArchiveMaintenanceJob.IArchiveMaintenanceResource {

    /** Backup entity for this maintenance job */
    private final BackupEntity backupEntity;

    /**
     * The entity is the only state, and every method reads from or forwards to it.
     */
    public ArchiveMaintenanceResource(BackupEntity backupEntity) {
        this.backupEntity = backupEntity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void corruptionDetected(long timestamp, int numFilesRemoved, long numBadBlocks) {
        // Wraps the counts in a CorruptionDetectedEvent sent by the entity itself.
        backupEntity.sendEvent(new CorruptionDetectedEvent(backupEntity, timestamp, numFilesRemoved, numBadBlocks));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ManifestManager getManifestManager() {
        return backupEntity.getManifestMgr();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataKey getPrivateKey(DataKeyInfo dataKeyInfo) {
        // The key is looked up through the entity's backup manager, using the given key info.
        return backupEntity.getBackupManager().getDataKey(backupEntity, dataKeyInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBackupTarget() {
        // Returns true exactly when the entity is a backup client.
        return backupEntity.isBackupClient();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        if (backupEntity.isBackupClient()) {
            // Client stats come from the client's cache maintenance stats rather than from its
            // archive stats.
            return ((BackupClient) backupEntity).getStats().getCacheMaintenanceStats();
        }

        return backupEntity.getStats().getArchiveMaintenanceStats();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        if (backupEntity.isBackupClient()) {
            // The stats are marked as cache stats before they are stored on the client.
            stats.setCache(true);
            ((BackupClient) backupEntity).setCacheMaintenanceStats(stats);
        } else {
            this.backupEntity.setArchiveMaintenanceStats(stats);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validationNeeded() {
        TargetBackupManager mgr = backupEntity.getBackupManager();
        // Acts only when both conditions hold: the entity is flagged for validation, then the
        // selector is woken with the maintenance code. Otherwise it does nothing.
        if (backupEntity.isBackupClient() && mgr instanceof BackupManager) {
            ((BackupClient) backupEntity).setValidationNeeded(true);
            ((BackupManager) mgr).wakeupSelector(WakeupCode.ValidationNeededMaintenance);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getEstimatedFreeSpace() {
        if (backupEntity.isBackupClient()) {
            // A client reports unlimited space, so free-space checks never restrict its
            // maintenance.
            return Long.MAX_VALUE;
        }

        return ((BackupServer) backupEntity).getEstimatedFreeSpace();
    }

    @Override
    public boolean setOutOfSpace(OutOfSpaceStats stats) {
        // Returns whatever the entity reports for the out-of-space stats.
        return backupEntity.setOutOfSpace(stats);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addForRetry(SecureBackupFile secureBackupFile) throws CryptoException {
        // A non-client entity ignores the file.
        if (backupEntity.isBackupClient()) {
            ((BackupClient) backupEntity).addForRetry(secureBackupFile);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void backupReady() {
        if (!backupEntity.isBackupClient()) {
            BackupServer source = (BackupServer) backupEntity;
            // Clears the not-ready state under the manifest maintenance code. This is the
            // counterpart of backupNotReady().
            source.backupReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void backupNotReady() {
        if (!backupEntity.isBackupClient()) {
            BackupServer source = (BackupServer) backupEntity;
            // Marks the server not ready under the same code that backupReady() clears.
            source.backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("ArchiveMaintenanceResource[");
        buffer.append(backupEntity);
        buffer.append("]");
        return buffer.toString();
    }
}
