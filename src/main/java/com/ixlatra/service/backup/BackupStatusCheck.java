/*
 * Compares the backup status the controller reports now with the one stored in the service
 * configuration, every six hours by its delay. When they differ, it clears both backup alerts and
 * stores the new status. It adds a warning or severe alert carrying the last backup time, saves
 * config and model, notifies alert observers and pushes backup statistics to the UI. A tryLock
 * makes overlapping calls skip instead of waiting.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

import java.text.MessageFormat;
import java.util.concurrent.locks.ReentrantLock;

public class BackupStatusCheck implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(BackupStatusCheck.class);
    private final BackupController backup;
    private final CPService app;
    /**
     * 1000 ms × 60 × 360 = 21,600,000 ms, i.e. 6 hours between checks.
     */
    private final long delay = 1000L * 60 * 360; // 6 hours
    private final transient ReentrantLock lock = new ReentrantLock();

    public BackupStatusCheck(BackupController backupController, CPService app) {
        this.backup = backupController;
        this.app = app;
    }

    @Override
    public synchronized long getDelay() {
        return delay;
    }

    /**
     * Test the actual backup status with what we have saved in the ServiceBackup and change it as necessary.
     */
    @Override
    public boolean performCheck() {
        // A call made while another holds the lock returns true at once without checking; only the
        // holder unlocks, in the finally block.
        boolean check = lock.tryLock();
        if (!check) {
            if (log.isTraceEnabled()) {
                log.trace("BackupStatusCheck, SKIP - already locked");
            }
            return true;
        }

        try {

            ServiceModel sm = app.getModel();

            ServiceBackupConfig config = app.getConfig().serviceBackup;

            CPRule.BackupStatus configStatus = config.backupStatus.get();

            CPRule.BackupStatus currentStatus = backup.determineCurrentBackupStatus();
            if (log.isTraceEnabled()) {
                log.trace(MessageFormat.format("{0} (current={1}, config={2})", getClass().getSimpleName(),
                        currentStatus, configStatus));
            }

            // set the last backup time
            long lastBackupTime = backup.getLastBackupTimestamp();

            // If the backup status changed
            if (currentStatus != configStatus) {
                // change status, clear alert and if warning or too low add alert
                AlertModel alerts = sm.getAlerts();
                // Both alerts are removed before adding, so at most one backup alert remains after
                // a change.
                alerts.remove(BackupWarningAlert.GUID);
                alerts.remove(BackupSevereAlert.GUID);

                // Storing the new status first means the next run sees no difference unless the
                // status changes again.
                config.backupStatus.set(currentStatus);

                IAlert alert = null;

                // A SAFE status matches neither branch, so the change only removes the old alerts.
                if (currentStatus.equals(CPRule.BackupStatus.WARNING)) {
                    alert = new BackupWarningAlert(lastBackupTime);
                } else if (currentStatus.equals(CPRule.BackupStatus.SEVERE)) {
                    alert = new BackupSevereAlert(lastBackupTime);
                }

                if (alert != null) {
                    alerts.addReplace(alert);
                }

                // everything else
                app.saveConfig();
                // Saving and notifying happen only on a change, in this order: config, model,
                // alert observers, then the UI pushes.
                sm.save();
                alerts.notifyObservers();
                backup.getApp().getUI().sendBackupStatsSummary();
                app.getUI().sendAllBackupStats();

                log.info("BackupStatusCheck changed to " + currentStatus);
            }
        } finally {
            // Released in finally, so an exception from the controller, model or UI still frees
            // the lock for the next run.
            lock.unlock();
        }
        return true;
    }

}
