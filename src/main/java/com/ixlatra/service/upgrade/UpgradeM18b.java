package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * Replaces the ".*\.sys" system exclude with a pagefile.sys pattern on Windows.
 */
public class UpgradeM18b implements IUpgrade {
    private static final Logger log = LoggerFactory.getLogger(UpgradeM18b.class);

    /**
     * This broad pattern matches every path ending in ".sys", not only the page file.
     */
    private static final String REMOVED_SYS_EX = ".*\\.sys";

    // Use this one instead
    private static final String ADDED_SYS_EX = ".*/pagefile.sys";

    /**
     * Checks to see if we need to apply the M18b updates
     */
    @Override
    public boolean isAlreadyApplied(CPService cpService) {
        boolean applied = false;

        ServiceConfig config = cpService.getConfig();
        IPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        // Only Windows lists holding the old pattern need this. Every other case reports applied.
        if (SystemProperties.isOs(Os.Windows) && list.contains(REMOVED_SYS_EX)) {
            applied = false;
        }
        else {
            applied = true;
        }

        log.info("UpgradeM18b.isAlreadyApplied - applied=" + applied);
        return applied;
    }

    /**
     * Removed "*.sys" pattern
     */
    @Override
    public boolean run(CPService cpService) {
        log.info("Applying UpgradeM18b");
        boolean dataUpgrade = false;

        ServiceConfig config = cpService.getConfig();
        IPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        // remove the ".*\\.sys" pattern
        sysEx.removePattern(REMOVED_SYS_EX);

        // add the ".*/pagefile.sys" pattern
        sysEx.addPattern(ADDED_SYS_EX);

        config.save(); // save our changes
        dataUpgrade = false;
        log.info("DONE Applying UpgradeM18b");
        return dataUpgrade;
    }
}
