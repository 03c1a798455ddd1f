/*
 * Turns on the backup status, warning and severe emails once for configs that are not channel
 * partners. It records the run as an upgrade flag, named after the class, in the service model. A
 * channel-partner config counts as applied, and run changes nothing there.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class UpgradeM22BackupStatusEnabled implements IUpgrade {
    private static final String NAME = UpgradeM22BackupStatusEnabled.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(NAME);

    /**
     * Checks to see if we need to apply any of the M22 updates
     */
    @Override
    public boolean isAlreadyApplied(CPService cpService) {
        boolean applied = cpService.getConfig().channelPartner.getValue();
        if (!applied) {
            applied = cpService.getModel().isUpgradeFlag(NAME);
        }
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public boolean run(CPService cpService) {
        boolean isNeedsDataUpgrade = false;

        boolean applied = cpService.getConfig().channelPartner.getValue();
        if (!applied) {
            cpService.getConfig().serviceBackup.backupStatusEmailEnabled.setValue(true);
            cpService.getConfig().serviceBackup.warningEmailEnabled.setValue(true);
            cpService.getConfig().serviceBackup.severeEmailEnabled.setValue(true);
            // The config is saved before the flag is added, so the flag is stored only after the
            // email settings.
            cpService.getConfig().save();

            cpService.getModel().addUpgradeFlag(NAME);
            cpService.getModel().save();
        }

        return isNeedsDataUpgrade;
    }
}
