/*
 * Sets up archive maintenance with two ArchiveMaintenanceQueue instances that share one queue
 * resource and one throttler instance. The system queue is fed by SystemMaintJobLoader and the
 * user queue by UserMaintJobLoader. Each loader scans the backup servers in use for backup and
 * queues a job for each server whose archive properties' user-requested flag equals the loader's
 * flag. A server therefore lands in at most one queue per scan, and servers whose properties fail
 * to load are logged and skipped.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ThrottlerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DefaultArchiveMaintenanceManager extends ArchiveMaintenanceManager {
    private static final Logger log = LoggerFactory.getLogger(DefaultArchiveMaintenanceManager.class);

    @Override
    public void init(TargetBackupManager backupManager) {
        // The resource and the throttler instance are built once and passed to both queues, so
        // both queues share them.
        IMaintQueueResource resource = new MaintQueueResource(backupManager);
        ThrottlerManager.ThrottlerInstance throttlerInstance = backupManager.getThrottler().getInstance();
        // The boolean argument is false here and true for the user queue, matching the flag each
        // queue's loader uses.
        IArchiveMaintenanceQueue systemQueue = new ArchiveMaintenanceQueue("", this, false, resource, throttlerInstance,
                new SystemMaintJobLoader());
        IArchiveMaintenanceQueue userQueue = new ArchiveMaintenanceQueue("", this, true, resource, throttlerInstance,
                new UserMaintJobLoader());
        super._init(backupManager, systemQueue, userQueue);
    }

    /**
     * Non-static so it can call the enclosing manager's getBackupManager. Subclasses only fix the
     * user flag.
     */
    private abstract class BackupServerMaintJobLoader implements IMaintJobLoader {
        private final boolean user;

        public BackupServerMaintJobLoader(boolean user) {

            this.user = user;
        }

        public List<MaintQueueJob> getMaintJobs() {
            List<MaintQueueJob> todos = new ArrayList<MaintQueueJob>();

            List<BackupServer> sources = getBackupManager().getBackupServers();
            for (BackupServer backupSource : sources) {
                // Servers not used for backup are never queued by either loader.
                if (backupSource.isUsingForBackup()) {
                    try {
                        BackupArchiveProperties props = backupSource.getManifestMgr()
                            .getProperties();
                        boolean userRequested = props.isUserRequested();
                        // Equality on the flag splits servers between the two loaders, so no
                        // server is queued by both in one scan.
                        if (user == userRequested) {
                            todos.add(new MaintQueueJob(backupSource.getSourceId(), backupSource.getTargetId()));
                        }
                    } catch (IOException e) {
                        log.info("BackupSourceMaintJobLoader: Backup properties not available for " + backupSource);
                    }
                }
            }

            return todos;
        }
    }

    private class SystemMaintJobLoader extends BackupServerMaintJobLoader {
        public SystemMaintJobLoader() {
            super(false);
        }
    }

    private class UserMaintJobLoader extends BackupServerMaintJobLoader {
        public UserMaintJobLoader() {
            super(true);
        }
    }

}
