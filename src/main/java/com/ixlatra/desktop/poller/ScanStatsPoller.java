/*
 * Requests scan stats for every backup set that ScanStatsModel reports as scanning. While started,
 * it polls on each check behind a single throttler key shared by all sets, so one unanswered round
 * blocks the next until received is called or the wait runs out. While stopped, it still polls
 * once more than 180 seconds have passed since the last request, and this keep-alive path bypasses
 * the throttle. Both paths update lastGetStatsTime.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

import java.util.Set;

/**
 * Poll for Scan Stats.
 */
public class ScanStatsPoller implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(ScanStatsPoller.class);

    /**
     * 180000 ms, which is three minutes.
     */
    private static final long KEEP_ALIVE_INTERVAL = 180000L;

    private boolean running = false;
    private final long delay;
    private final Services services;
    /**
     * Starts at 0, so the first keep-alive check after construction polls at once, because the
     * current time minus 0 exceeds the interval.
     */
    private long lastGetStatsTime;

    private final PollerThrottler throttler = new PollerThrottler("ScanStats");

    public ScanStatsPoller(final Services services, final DesktopProperties props) {
        // Reads its period under BackupStatsPoller's property key, so it shares that configured
        // period.
        this.delay = props.getPollerPeriod(BackupStatsPoller.class.getSimpleName());
        this.services = services;
    }

    public void go() {
        if (!running) {
            log.info("START polling for scan stats.");
        }
        running = true;
        throttler.clear();
    }

    public void stop() {
        if (running) {
            log.info("STOP polling for scan stats.");
        }
        running = false;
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
        if (running) {
            getStats(false);
        } else {
            keepAlive();
        }
        return true;
    }

    /**
     * Clears the single shared key no matter which set answered, which reopens the next round for
     * all sets.
     */
    public void received() {
        throttler.remove(ScanStatsPoller.class.getName());
    }

    private void getStats( boolean keepAlive ) {
        // The keep-alive path skips the throttle check but still marks the key pending below.
        if (!keepAlive) {
            if (!throttler.isAllowed(ScanStatsPoller.class.getName())) {
                if (log.isTraceEnabled()) {
                    log.trace("DROP ScanStats");
                }
                return;
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("POLL for ScanStats" + (keepAlive ? ";  keepAlive" : ""));
        }
        // When no set is scanning, no request is sent and nothing is marked pending, but the
        // timestamp is still updated, so the keep-alive path waits a full interval again.
        final Set<Long> sets = ScanStatsModel.getScanningBackupSets();
        for (final Long setId : sets) {
            // A request is recorded as pending under the poller's key, which received() clears.
            throttler.add(ScanStatsPoller.class.getName());
            services.getScanStats(setId);
        }
        lastGetStatsTime = System.currentTimeMillis();
    }

    private void keepAlive() {
        // while not running, still poll once no stats were requested for the keep-alive interval
        final long inactivity = System.currentTimeMillis() - lastGetStatsTime;
        if (inactivity > KEEP_ALIVE_INTERVAL) {
            getStats(true);
        }
    }
}
