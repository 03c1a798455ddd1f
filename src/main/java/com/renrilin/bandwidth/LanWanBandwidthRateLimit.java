/*
 * Rate limit that always reports itself active and reads its user-present and user-away limits
 * from the service backup config. It picks the LAN or WAN pair depending on whether the current
 * backup entity is site-local. While started, it listens on four rate settings and asks the backup
 * controller for an idle check whenever one of them changes. A negative configured rate is
 * replaced by a quarter of the controller's average send rate, with a floor of 16384 bytes per
 * second.
 */
package com.renrilin.bandwidth;

import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Set the Lan/Wan bandwidth when applicable.
 */
public class LanWanBandwidthRateLimit extends AbstractBandwidthRateLimit {
    private static final Logger log = LoggerFactory.getLogger(LanWanBandwidthRateLimit.class, BandwidthDatarateServiceManager.LOG_PREFIX + " LanWan:: ");
    /**
     * A single listener instance is registered on all four settings, which lets stop remove that
     * same listener from each of them.
     */
    private final IListener listener = new Listener(this);

    public LanWanBandwidthRateLimit(CPService app) {
        super(app);
    }

    @Override
    public void start() {
        ServiceConfig config = app.getConfig();

        config.serviceBackup.highBandwidthRate.addListener(listener, ServiceBackupConfig.Events.BandwidthRateModifiedEvent.class);
        config.serviceBackup.lowBandwidthRate.addListener(listener, ServiceBackupConfig.Events.BandwidthRateModifiedEvent.class);

        config.serviceBackup.lanHighBandwidthRate.addListener(listener, ServiceBackupConfig.Events.BandwidthRateModifiedEvent.class);
        config.serviceBackup.lanLowBandwidthRate.addListener(listener, ServiceBackupConfig.Events.BandwidthRateModifiedEvent.class);

    }

    @Override
    public void stop() {
        ServiceConfig config = app.getConfig();

        config.serviceBackup.highBandwidthRate.removeListener(listener);
        config.serviceBackup.lowBandwidthRate.removeListener(listener);

        config.serviceBackup.lanHighBandwidthRate.removeListener(listener);
        config.serviceBackup.lanLowBandwidthRate.removeListener(listener);
    }

    @Override
    public boolean isActive() {
        // Because it is always active, the manager chooses this limit only when no limit ahead of
        // it in its array reports itself active.
        return true;
    }

    @Override
    public long getUserAwayBandwidth() {
        return getBandwidth(false);
    }

    @Override
    public long getUserPresentBandwidth() {
        return getBandwidth(true);
    }

    private long getBandwidth(boolean userIsPresent) {
        // A site-local backup entity uses the LAN settings; any other entity uses the WAN ones.
        boolean lan = isCurrentBackupEntitySiteLocal();

        Float rateKbps = getBandwidthRateFromConfig(userIsPresent, lan);
        final BandwidthRate rate = calculateUserActiveRate(rateKbps);
        String lanWan = lan ? "LAN" : "WAN";
        String userPresentString = userIsPresent ? "User present" : "User away";

        log.debug("{} - {}, {}", rate, lanWan, userPresentString);

        ServiceBackupConfig sb = app.getConfig().serviceBackup;

        log.debug("lanAway={}, lanPresent={}, wanAway={}, wanPresent={}",
                sb.lanHighBandwidthRate.getValue(), sb.lanLowBandwidthRate.getValue(), sb.highBandwidthRate.getValue(), sb.lowBandwidthRate.getValue());

        return rate.asBytesPerSecond();
    }

    private Float getBandwidthRateFromConfig(boolean userIsPresent, boolean lan) {
        ServiceBackupConfig sb = app.getConfig().serviceBackup;
        Float rateKbps;
        // User present maps to the low settings and user away to the high settings, and the debug
        // log at the end of getBandwidth follows the same pairing.
        if (userIsPresent) {
            rateKbps = lan  ? sb.lanLowBandwidthRate.getValue() : sb.lowBandwidthRate.getValue();
        } else {
            rateKbps = lan ? sb.lanHighBandwidthRate.getValue() : sb.highBandwidthRate.getValue();
        }
        return rateKbps;
    }

    public void handleEvent(ServiceBackupConfig.Events.BandwidthRateModifiedEvent event) {
        log.debug("Bandwidth rate config changed.");

        // Any change to one of the four watched rates leads straight to an idle check on the
        // backup controller.
        app.getBackupController().idleCheck();
    }

    private BandwidthRate calculateUserActiveRate(float userActiveRateInKiloBytes) {
        BackupController backupController = app.getBackupController();
        // The configured value is treated as kilobytes here. For example, 50 gives 51200 bytes/s,
        // and 0 gives 0, which BandwidthRate treats as unlimited.
        int lowRateInBytes = (int) (userActiveRateInKiloBytes * 1024.0F);

        // a negative rate means a quarter of the average send rate, but at least 16 KB/s
        if (lowRateInBytes < 0) {
            int minRate = 16384;
            double avg = backupController.getAverageSendRate();
            lowRateInBytes = Math.max((int) (avg * 0.25), minRate);
        }

        return BandwidthRate.inBytesPerSecond(lowRateInBytes);
    }

    @Override
    BandwidthDatarateServiceManager.ServiceType getType() {
        return BandwidthDatarateServiceManager.ServiceType.LAN_WAN;
    }
}
