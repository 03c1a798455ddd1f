/*
 * While the restore queue reports that it is restoring, requests restore stats for each job that
 * is itself restoring, throttled per job id. receive clears a job's pending mark once its stats
 * arrive. There is no go or stop; activity follows the queue's state alone.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

import java.util.List;

/**
 * Poll for restore stats.
 */
public class RestoreStatsPoller implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(RestoreStatsPoller.class);

    private final RestoreJobQueueModel restoreQueue;

    private final Services services;
    private final long delay;

    private final PollerThrottler throttler = new PollerThrottler("RestoreStats");

    public RestoreStatsPoller(final Services services, final RestoreJobQueueModel restoreQueue, final DesktopProperties props) {
        this.restoreQueue = restoreQueue;
        this.services = services;
        // Reads its period under BackupStatsPoller's property key, so both pollers run at the same
        // configured period.
        this.delay = props.getPollerPeriod(BackupStatsPoller.class.getSimpleName());
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public boolean performCheck() {
        if (services == null) {
            return true;
        }
        // When the queue is not restoring, the whole check is skipped and no job is examined.
        if (!restoreQueue.isRestoring(true)) {
            return true;
        }
        final List<RestoreJobModel> jobs = restoreQueue.list();
        for (final RestoreJobModel job : jobs) {
            if (!job.isRestoring()) {
                continue;
            }
            // The throttle key is the job id, while the request itself is made by source and
            // target id, so receive must be called with the job's id to release it.
            if (throttler.isAllowed(job.getId() + "")) {
                if (log.isTraceEnabled()) {
                    log.trace("POLL RestoreStats - " + job.getId());
                }
                throttler.add(job.getId() + "");
                services.getRestoreStats(job.getSourceId(), job.getTargetId());
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("DROP RestoreStats - " + job.getId());
                }
            }
        }
        return true;
    }

    /**
     * Called when a restore's stats arrive, so the job can be polled again on the next check.
     */
    public void receive( long restoreId ) {
        throttler.remove(restoreId + "");
    }
}
