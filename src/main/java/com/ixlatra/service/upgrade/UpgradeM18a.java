package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * Removes the "/mnt/*" pattern from the system excludes.
 */
public class UpgradeM18a implements IUpgrade {
    private static final Logger log = LoggerFactory.getLogger(UpgradeM18a.class);

    // In M18, we ADDED the following "/mnt/" system excludes for linux.
    private static final String REMOVED_SYS_EX = "/mnt/.*";

    // Also, remove the other form of the pattern
    private static final String REMOVED_SYS_EX2 = "/mnt/";

    /**
     * Checks to see if we need to apply the M18a updates
     */
    @Override
    public boolean isAlreadyApplied(CPService cpService) {
        // Outside Linux this always reports applied, so run never happens there.
        boolean applied = false;

        ServiceConfig config = cpService.getConfig();
        IPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        // If either form of the pattern is present, the upgrade counts as pending. This covers
        // lists from before and after M18.
        if (SystemProperties.isOs(Os.Linux) && (list.contains(REMOVED_SYS_EX) || list.contains(REMOVED_SYS_EX2))) {
            applied = false;
        }
        else {
            applied = true;
        }

        log.info("UpgradeM18a.isAlreadyApplied - applied=" + applied);
        return applied;
    }

    /**
     * Removed "/mnt/*" patterns
     */
    @Override
    public boolean run(CPService cpService) {
        log.info("Applying UpgradeM18a");
        boolean dataUpgrade = false;

        ServiceConfig config = cpService.getConfig();
        IPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        // remove the "/mnt/*" pattern
        sysEx.removePattern(REMOVED_SYS_EX);

        // remove the "/mnt/" pattern
        sysEx.removePattern(REMOVED_SYS_EX2);

        config.save(); // save our changes
        dataUpgrade = false;
        log.info("DONE Applying UpgradeM18a");
        return dataUpgrade;
    }
}
