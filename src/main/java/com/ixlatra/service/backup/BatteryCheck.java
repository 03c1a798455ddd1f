package com.ixlatra.service.backup;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.CPNative;
import com.renrilin.watcher.ISystemCheck;

/**
 * Polls for battery conditions: is there a battery, status, level
 */
public class BatteryCheck implements ISystemCheck {
    /**
     * Polls every 10 seconds and sets the schedule's battery block only when it changes.
     */
    private static final Logger log = LoggerFactory.getLogger(BatteryCheck.class);
    private static final long DELAY = 10000L; // 10 seconds
    private final CPService app;

    public BatteryCheck(CPService app) {
        this.app = app;
    }

    /**
     * @return the DELAY
     */
    @Override
    public long getDelay() {
        return DELAY;
    }

    /**
     * Checks if running on battery and how much charge left.
     * If the battery is too low then & block the backup & log it.
     * If battery is ok & backup is blocked, then remove that block.
     */
    @Override
    public boolean performCheck() {
        boolean block = false; // block = false means let ALL backup be enabled

        Integer minimum = app.getConfig().serviceBackup.minimumBatteryPercent.getValue();

        // NULL means Disabled.
        // 0 is a valid value which means the same as NULL because 0% battery is never reported.
        if ((minimum == null) || (minimum == 0)) {
            log.trace("BatteryCheck: no minimum battery percent configured. Continue backup.");
        } else {
            CPNative nativeHelper = app.getNativeHelper();
            boolean onBattery = nativeHelper.isRunningOnBattery();
            if (onBattery) {
                int batteryCharge = nativeHelper.getBatteryCharge();
                // Blocks at or below the minimum, e.g. minimum 20 blocks at 20%.
                block = batteryCharge <= minimum;
                log.debug("BatteryCheck: onBattery={}, batteryCharge={}, minimum={}",
                                onBattery, batteryCharge, minimum);
            } else {
                log.trace("BatteryCheck: not running on battery. Continue backup.");
            }
        }

        // If the blocked state has changed then log it & inform the BackupController (to then pass on to the BackupTask)
        boolean currentlyBlocked = app.getBackupController().getSchedule().isBatteryBlocked();
        // Only a change is pushed, since setBatteryBlocked triggers a full schedule check.
        if (currentlyBlocked != block) {
            log.info("BatteryCheck: CHANGED. isBlocked={}, wasBlocked={}", block, currentlyBlocked);
            app.getBackupController().getSchedule().setBatteryBlocked(block);
        } else {
            log.trace("BatteryCheck: no change. blocked={}", block);
        }
        return true;
    }

}
