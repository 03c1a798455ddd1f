/*
 * Base for the rate-limit kinds that BandwidthDatarateServiceManager holds; each subclass supplies
 * user-away and user-present limits in bytes per second, start/stop hooks, an active flag and a
 * type, and can ask the backup controller whether the current backup entity is site-local.
 */
package com.renrilin.bandwidth;

import com.ixlatra.service.CPService;

public abstract class AbstractBandwidthRateLimit {
    protected final CPService app;

    public AbstractBandwidthRateLimit(CPService app) {
        this.app = app;
    }

    protected boolean isCurrentBackupEntitySiteLocal() {
        return app.getBackupController().isCurrentBackupEntitySiteLocal();
    }

    abstract long getUserAwayBandwidth();

    abstract long getUserPresentBandwidth();

    abstract void start();

    abstract void stop();

    abstract boolean isActive();

    // identifies the kind of rate limit.
    abstract BandwidthDatarateServiceManager.ServiceType getType();
}
