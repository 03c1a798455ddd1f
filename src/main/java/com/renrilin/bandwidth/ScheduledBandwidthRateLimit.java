/*
 * Applies a user-configured bandwidth cap chosen by three conditions: whether the schedule says it
 * is peak time, whether the current backup entity is site-local, and whether the user is present.
 * start() subscribes to settings events and loads the enable flag, the schedule and the rate
 * settings. handleSettingsEvent re-applies whichever of them changed. Turning the enable flag on
 * registers this object as a periodic system check; performCheck compares the current peak state
 * with previousPeakValue and asks the backup controller for an idle check when it flips.
 * getUserAwayBandwidth and getUserPresentBandwidth both go through getBandwidth to read the
 * configured rate.
 */
package com.renrilin.bandwidth;

import com.ixlatra.service.CPService;
import com.renrilin.bandwidth.BandwidthDatarateServiceManager.ServiceType;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.settings.SettingValue;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Limit bandwidth to a rate specified by the user, this rate may be specified for LAN/WAN backups and for present/away backups
 * and depends on whether the current time is in peak hours.
 */
public class ScheduledBandwidthRateLimit extends AbstractBandwidthRateLimit implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(ScheduledBandwidthRateLimit.class, "DTR::  Schedule:: ");

    @VisibleForTesting
    static final String DEVICE_NETWORK_UTILIZATION_SCHEDULE_ENABLED = "device_network_utilization_schedule_enabled"; // Boolean
    @VisibleForTesting
    static final String DEVICE_NETWORK_UTILIZATION_SCHEDULE = "device_network_utilization_schedule"; // String
    @VisibleForTesting
    static final String DEVICE_NETWORK_UTILIZATION_SCHEDULE_RATE = "device_network_utilization_schedule_rate";

    // Run every minute.
    private static final long SCHEDULED_BANDWIDTH_SYSTEM_CHECK_DELAY_MINUTES = 1;

    // just a cache of the 'enable' value to avoid having to go back into app.getSettingsManager() over and over.
    private boolean isActive = false;

    /**
     * Captured in setActive(true), so the first check after activation compares against the peak
     * state at that moment rather than the default false.
     */
    private boolean previousPeakValue; // Used to detect when peak/off hours have changed.

    /**
     * Decides peak versus off-peak; setScheduleSetting updates it in place, and any exception from
     * that update is logged and swallowed.
     */
    @VisibleForTesting
    BandwidthRateScheduleSetting bandwidthRateSchedule = new BandwidthRateScheduleSetting();

    /**
     * Rates looked up by peak, LAN and presence; setRateSetting updates it in place and swallows
     * failures the same way.
     */
    @VisibleForTesting
    BandwidthRatesSetting scheduledBandwidthRates = new BandwidthRatesSetting();

    public ScheduledBandwidthRateLimit(CPService app) {
        super(app);
    }

    @Override
    public void start() {
        // Subscribing lets handleSettingsEvent see later changes; the three reads below apply the
        // stored values, and each setter ignores a null or blank value.
        app.getEventBus().register(this);
        setEnableSetting(app.getSettingsManager().getGeneralSetting(DEVICE_NETWORK_UTILIZATION_SCHEDULE_ENABLED, null));
        setScheduleSetting(app.getSettingsManager().getGeneralSetting(DEVICE_NETWORK_UTILIZATION_SCHEDULE, null));
        setRateSetting(app.getSettingsManager().getGeneralSetting(DEVICE_NETWORK_UTILIZATION_SCHEDULE_RATE, null));
        log.debug("Started");
    }

    @Override
    public void stop() {
        // Only the event subscription is removed here; the system check is removed only through
        // setActive(false).
        app.getEventBus().unregister(this);
        log.debug("Stopped");
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    @VisibleForTesting
    void setActive(boolean active) {
        this.isActive = active;
        if (isActive) {
            // Seeding from the live schedule keeps performCheck from treating the activation
            // itself as a peak transition.
            previousPeakValue = bandwidthRateSchedule.isPeak();
            // This system check kicks off a backup idle check if peak hours change.
            SystemWatcher.addSystemCheck(this);
            log.debug("Activated");
        } else {
            SystemWatcher.removeSystemCheck(this);
            log.debug("Deactivated");
        }
    }

    @Override
    public long getUserAwayBandwidth() {
        return getBandwidth(false);
    }

    @Override
    public long getUserPresentBandwidth() {
        return getBandwidth(true);
    }

    /**
     * Example: at peak time, for a WAN target with the user away, this returns
     * scheduledBandwidthRates.getBandwidthRate(true, false, false) in bytes per second.
     */
    private long getBandwidth(boolean userIsPresent) {
        boolean peak = bandwidthRateSchedule.isPeak();
        boolean lan = isCurrentBackupEntitySiteLocal();
        BandwidthRate rate = scheduledBandwidthRates.getBandwidthRate(peak, lan, userIsPresent);

        String lanWan = lan ? "LAN" : "WAN";
        String userPresentString = userIsPresent ? "User present" : "User away";
        String peakOffPeak = peak ? "Peak" : "OffPeak";
        log.debug("{} - {}, {}, {}", rate, lanWan, userPresentString, peakOffPeak);
        log.debug("Schedule={}", bandwidthRateSchedule);
        log.debug("Rates={}", scheduledBandwidthRates);

        return rate.asBytesPerSecond();
    }

    @Override
    public long getDelay() {
        // One minute converts to 60000 ms, the interval between performCheck calls.
        return TimeUnit.MINUTES.toMillis(SCHEDULED_BANDWIDTH_SYSTEM_CHECK_DELAY_MINUTES);
    }

    /**
     * This system check kicks off a backup idle check if peak hours change.
     */
    @Override
    public synchronized boolean performCheck() {
        log.debug("Performing scheduled bandwidth rate limiting peak hour check");
        try {
            boolean currentPeakValue = bandwidthRateSchedule.isPeak();
            // Only a transition triggers an idle check; previousPeakValue is updated first, so the
            // same transition is not acted on twice.
            if (currentPeakValue != previousPeakValue) {
                log.info("Peak hour change detected performing idle check. currentPeakValue={}, previousPeakValue={}",
                        currentPeakValue, previousPeakValue);
                previousPeakValue = currentPeakValue;
                app.getBackupController().idleCheck();
            }
        } catch (Exception e) {
            // The exception is logged, and the method still returns true below, so one failure
            // does not end the periodic check.
            log.warn("Caught unexpected exception checking current time against peak hour schedule. Reason: {}\n",
                    e.getMessage(), e);
        }
        // Returning true since we don't want this to stop getting called.
        return true;
    }

    @Subscribe
    public void handleSettingsEvent(SettingsUpdateNotification event) {
        try {
            SettingValue updated = event
                    .getUpdatedGeneralSettingForKey(DEVICE_NETWORK_UTILIZATION_SCHEDULE_ENABLED);
            // Each key is checked independently, so a notification carrying several keys applies
            // all of them, with the enable flag applied first.
            if (updated != null) {
                log.debug("Enabled setting updated.");
                setEnableSetting(updated.value);
            }

            updated = event.getUpdatedGeneralSettingForKey(DEVICE_NETWORK_UTILIZATION_SCHEDULE);
            if (updated != null) {
                log.debug("Schedule setting updated.");
                setScheduleSetting(updated.value);
            }

            updated = event.getUpdatedGeneralSettingForKey(DEVICE_NETWORK_UTILIZATION_SCHEDULE_RATE);
            if (updated != null) {
                log.debug("Schedule rate setting updated.");
                setRateSetting(updated.value);
            }
            // Perform an idle check every time anything setting this updates, routines which need it
            // will expect it to happen, some won't so it's better to be safe.
            app.getBackupController().idleCheck();
        } catch (Exception e) {
            log.warn("Failed to handle settings event={}", event, e);
        }
    }

    private void setEnableSetting(String setting) {
        // A blank value leaves the current active state unchanged, and any value other than true
        // or false is only logged.
        if (StringUtils.isNotBlank(setting)) {
            boolean settingValid = setting.matches("(?i)true|false");
            if (settingValid) {
                setActive(Boolean.parseBoolean(setting));
            } else {
                log.debug(
                        "Enable setting not valid, unable to enable or disable scheduled bandwidth rate limit. setting={}",
                        setting);
            }
        }
    }

    private void setScheduleSetting(String setting) {
        // A blank value keeps the schedule already in effect.
        if (StringUtils.isBlank(setting)) {
            return;
        }
        try {
            bandwidthRateSchedule.setBandwidthRateSchedule(setting);
        } catch (Exception e) {
            log.warn("Failed to update bandwidth rate limiting schedule, reason: {}", e.toString());
            log.debug("", e);
        }
    }

    private void setRateSetting(String setting) {
        // A blank value keeps the rates already in effect.
        if (StringUtils.isNotBlank(setting)) {
            try {
                scheduledBandwidthRates.setBandwidthRates(setting);
            } catch (Exception e) {
                log.warn("Failed to update bandwidth rates, reason: {}", e.toString());
                log.debug("", e);
            }
        }
    }

    @Override
    public String toString() {
        return String.format("isActive=%s, bandwidthRateSchedule=%s, scheduledBandwidthRates=[%s]", isActive,
                bandwidthRateSchedule, scheduledBandwidthRates);
    }

    @Override
    ServiceType getType() {
        return ServiceType.SCHEDULE;
    }
}
