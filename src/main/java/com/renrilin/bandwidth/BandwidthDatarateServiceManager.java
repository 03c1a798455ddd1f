package com.renrilin.bandwidth;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.annotations.VisibleForTesting;

/**
 * Respond to configuration changes for bandwidth limiting via datarate.
 */
public class BandwidthDatarateServiceManager {
    /**
     * Prefix shared with the per-type loggers so all datarate log lines group together.
     */
    public static final String LOG_PREFIX = "DTR:: ";
    private static final Logger log = LoggerFactory.getLogger(BandwidthDatarateServiceManager.class, LOG_PREFIX);
    @VisibleForTesting
    boolean isRunning = false;
    @VisibleForTesting
    AbstractBandwidthRateLimit[] bandwidthRateLimits;

    public enum ServiceType {SITE, SCHEDULE, LAN_WAN, UNKNOWN}

    public BandwidthDatarateServiceManager(CPService app) {
        // Order is important: the lookup returns the first limit that reports itself active.
        // LanWanBandwidthRateLimit always reports active, so it must stay last as the fallback.
        bandwidthRateLimits = new AbstractBandwidthRateLimit[]{
                // Order is important: when querying for bandwidth, the
                // rate-limit-service is returned based on first one that is active.
                new SiteBandwidthRateLimit(app),
                new ScheduledBandwidthRateLimit(app),
                new LanWanBandwidthRateLimit(app)};
    }

    public synchronized boolean isRunning() {
        return isRunning;
    }

    /**
     * Start the service listeners for each type of rate limit.
     */
    public synchronized void startService() {
        // Starting twice would register listeners twice, so a repeat call does nothing.
        if (isRunning) {
            return;
        }
        for (AbstractBandwidthRateLimit bandwidthRateSettings : bandwidthRateLimits) {
            bandwidthRateSettings.start();
        }
        log.debug("Service started");
        isRunning = true;
    }

    public synchronized void stopService() {
        // Stop is a no-op unless start ran, which keeps listener removal paired with registration.
        if (!isRunning) {
            return;
        }
        for (AbstractBandwidthRateLimit bandwidthRateSettings : bandwidthRateLimits) {
            bandwidthRateSettings.stop();
        }
        log.debug("Service stopped");
        isRunning = false;
    }

    /**
     * Not synchronized here, but the helper it calls is, so the scan still holds the manager's
     * lock.
     */
    public ServiceType getActiveBandwidthRateServiceType() {
        return getActiveBandwidthRateService().getType();
    }

    /**
     * The active service is the first one that reports itself active, or the last one if none does.
     */
    private synchronized AbstractBandwidthRateLimit getActiveBandwidthRateService() {
        for (AbstractBandwidthRateLimit bandwidthRateSettings : bandwidthRateLimits) {
            if (bandwidthRateSettings.isActive()) {
                return bandwidthRateSettings;
            }
        }

        // Fallback when no limit is active; with the current order this is the LAN/WAN limit.
        return bandwidthRateLimits[bandwidthRateLimits.length - 1];
    }

    /**
     * Check the current bandwidth rate.
     *
     * @return the current rate, in bytes per second.
     */
    public synchronized long getUserAwayBandwidth() {
        // While the service is stopped no limit applies, and 0 (unlimited) is returned.
        if (!isRunning) {
            return BandwidthRate.unlimited().asBytesPerSecond();
        }
        return getActiveBandwidthRateService().getUserAwayBandwidth();
    }

    public synchronized long getUserPresentBandwidth() {
        if (!isRunning) {
            return BandwidthRate.unlimited().asBytesPerSecond();
        }
        return getActiveBandwidthRateService().getUserPresentBandwidth();
    }

}
