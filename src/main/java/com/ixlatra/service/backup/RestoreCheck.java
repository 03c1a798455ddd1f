package com.ixlatra.service.backup;

import com.renrilin.watcher.ISystemCheck;

/**
 * Checks for any requested restores to be started.
 */
public class RestoreCheck implements ISystemCheck {
    /**
     * Every minute, asks the controller to queue any requested restores.
     */
    private final BackupController backup;

    /**
     * @param backupController
     */
    public RestoreCheck(BackupController backupController) {
        this.backup = backupController;
    }

    /**
     * Checks about once a minute.
     */
    @Override
    public long getDelay() {
        return 1000L * 60;
    }

    @Override
    public boolean performCheck() {
        backup.queueRestore();
        return true;
    }
}
