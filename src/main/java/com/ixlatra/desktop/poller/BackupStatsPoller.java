/*
 * Periodically requests backup stats from Services for each sending target and each receiving
 * source listed by BackupStatsCollection, but only after go has been called. Each id is throttled
 * separately per direction: sending a request marks the id pending, and receiveTarget or
 * receiveSource clears the mark when the reply arrives. A slow id is therefore not asked again
 * until it is answered or the throttler's wait has passed. stop only halts requests, while go also
 * forgets all pending ids.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.watcher.ISystemCheck;

import java.util.List;

public class BackupStatsPoller implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(BackupStatsPoller.class);

    private final Services services;
    private final BackupStatsCollection allBackupStats;
    private final long delay;

    private boolean running = false;

    private final PollerThrottler targetThrottler = new PollerThrottler("BackupStatsTarget");
    private final PollerThrottler sourceThrottler = new PollerThrottler("BackupStatsSource");

    public BackupStatsPoller(final Services services, final BackupStatsCollection stats, final DesktopProperties props) {
        this.services = services;
        this.allBackupStats = stats;
        // The period is read once, at construction, from the properties under this class's simple
        // name.
        this.delay = props.getPollerPeriod(BackupStatsPoller.class.getSimpleName());
    }

    public void go() {
        if (!running) {
            log.info("START polling for backup stats.");
        }
        running = true;
        // Clearing on start lets every id be polled on the first check after a restart, including
        // ids whose earlier reply never came.
        targetThrottler.clear();
        sourceThrottler.clear();
    }

    public void stop() {
        if (running) {
            log.info("STOP polling for backup stats.");
        }
        running = false;
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public synchronized boolean performCheck() {
        // Returns true in every case; a missing Services or a stopped poller only skips the work.
        if (services == null) {
            return true;
        }
        if (!running) {
            return true;
        }

        List<Long> stats = allBackupStats.getSendingTargets();
        if (log.isTraceEnabled() && !stats.isEmpty()) {
            log.trace("POLL for BackupStats;  targets=" + LangUtils.toString(stats));
        }
        for (long myGuid : stats) {
            // Ids are keyed as decimal strings, and receiveTarget must build the key the same way,
            // or the pending entry is never cleared before the timeout.
            if (targetThrottler.isAllowed(myGuid + "")) {
                targetThrottler.add(myGuid + "");
                services.getBackupStats(myGuid);
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("  DROP for BackupStats;  target=" + myGuid);
                }
            }
        }

        stats = allBackupStats.getReceivingSources();
        if (log.isTraceEnabled() && !stats.isEmpty()) {
            log.trace("POLL for BackupStats;  sources=" + LangUtils.toString(stats));
        }
        for (long myGuid : stats) {
            if (sourceThrottler.isAllowed(myGuid + "")) {
                sourceThrottler.add(myGuid + "");
                services.getSourceBackupStats(myGuid);
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("  DROP for BackupStats;  source=" + myGuid);
                }
            }
        }
        return true;
    }

    /**
     * Called when a target's stats arrive; removing the mark lets the next check request that
     * target again.
     */
    public void receiveTarget(long guid) {
        targetThrottler.remove(guid + "");
    }

    public void receiveSource(long guid) {
        sourceThrottler.remove(guid + "");
    }
}
