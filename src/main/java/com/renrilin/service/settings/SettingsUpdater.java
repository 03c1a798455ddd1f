package com.renrilin.service.settings;

import com.ixlatra.service.model.ServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Manage the process of updating settings on the authority. Settings are immediately saved locally. If an update fails to be
 * applied to the authority, it will be retried until it succeeds.
 */
public class SettingsUpdater {

    private static final Logger log = LoggerFactory.getLogger(SettingsUpdater.class);

    private final AuthoritySettingsProxy requester;
    private final SettingsStorage settingsStorage;
    private final ServiceModel serviceModel;
    private final ScheduledExecutorService retryExecutor;
    private final long retryDelayMillis;

    private ScheduledFuture<?> retryJob;

    // Counts local saves made by updateSettings; guarded by this.
    private long localUpdateCount;

    public SettingsUpdater(SettingsStorage settingsStorage, AuthoritySettingsProxy requester, ServiceModel serviceModel, ScheduledExecutorService alarmExecutor,
            long retryDelayInMillis) {
        this.settingsStorage = settingsStorage;
        this.requester = requester;
        this.serviceModel = serviceModel;
        retryExecutor = alarmExecutor;
        retryDelayMillis = retryDelayInMillis;
    }

    /**
     * Update the specified settings. Immediately applied locally and then sent to the authority by the retry worker.
     */
    void updateSettings(Collection<SettingValue> settings) {
        // The local save comes first so the retry worker, which reads unsaved settings from
        // storage, finds these values.
        synchronized (this) {
            saveSettingsLocally(settings);
            localUpdateCount++;
        }
        startRetryWorker();
    }

    private void saveSettingsLocally(Collection<SettingValue> settings) {
        settingsStorage.setAll(settings);
    }

    synchronized void startRetryWorker() {
        // Only one job is scheduled at a time, and none while unauthorized; settings then stay
        // unsaved in storage until a later start.
        if (retryJob == null && serviceModel.isAuthorized()) {
            retryJob = retryExecutor.scheduleWithFixedDelay(new RetryUpdateRunnable(), retryDelayMillis, retryDelayMillis, TimeUnit.MILLISECONDS);
        }
    }

    synchronized void stopRetryWorker() {
        if (retryJob != null) {
            // Interrupts a run in progress; clearing the field lets the next startRetryWorker
            // schedule a fresh job.
            retryJob.cancel(true);
            retryJob = null;
        }
    }

    private Collection<SettingValue> getAllUnsavedSettings() {
        Collection<SettingValue> unsaved = new LinkedList<SettingValue>();
        // Reads inside a transaction so the scan sees a consistent set of settings; the
        // transaction is closed even if getAll throws.
        try (SettingsTransaction tx = settingsStorage.beginTransaction()) {
            for (SettingValue setting : settingsStorage.getAll()) {
                if (!setting.isSaved()) {
                    unsaved.add(setting);
                }
            }
        }
        return unsaved;
    }

    class RetryUpdateRunnable implements Runnable {

        private long updateCountAtScan;

        @Override
        public void run() {
            // Authorization can be lost after scheduling, so each run checks again and stops
            // itself rather than sending requests.
            if (!serviceModel.isAuthorized()) {
                log.info("Stopping SettingsUpdate work, no longer authorized");
                stopRetryWorker();
                return;
            }

            synchronized (SettingsUpdater.this) {
                updateCountAtScan = localUpdateCount;
            }
            Collection<SettingValue> unsavedSettings = getAllUnsavedSettings();
            if (!unsavedSettings.isEmpty()) {
                requestUpdate(unsavedSettings);
            } else {
                // No unsaved settings left means the job ends; a later updateSettings restarts it.
                synchronized (SettingsUpdater.this) {
                    if (localUpdateCount == updateCountAtScan) {
                        stopRetryWorker();
                    }
                }
            }
        }

        private void requestUpdate(Collection<SettingValue> settings) {
            if (requester.updateSettings(settings)) {
                synchronized (SettingsUpdater.this) {
                    // Newer local values saved since the scan must not be overwritten; the next
                    // run then sends them.
                    if (localUpdateCount == updateCountAtScan) {
                        for (SettingValue setting : settings) {
                            // mark as saved on the authority so it is not retried
                            setting.setSaved(true);
                        }
                        // Persisting the saved flag is what keeps these settings from being sent again on
                        // the next run; on failure nothing changes and the next run retries the same
                        // settings.
                        saveSettingsLocally(settings);
                    }
                }
                log.debug("Updated settings on authority:" + settings);
            } else {
                log.warn("Failed to update settings on the authority:" + settings);
            }
        }
    }
}
