package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * Modify the following system exclude patterns (Windows):
 * 
 * <pre>
 * ADD: .*&#47;Local Settings/Temp.*
 * ADD: (?i).*&#47;ntuser.dat.*
 * REMOVE: .*ntuser.dat.*
 * </pre>
 */
public class UpgradeM20 implements IUpgrade {
    private static final Logger log = LoggerFactory.getLogger(UpgradeM20.class);
    /**
     * Taken from the class name, so the log lines stay correct if the class is renamed.
     */
    private static final String NAME = UpgradeM20.class.getSimpleName();

    // add the following "temp" system excludes.

    private static final String WIN_ADDED_SYS_EX = ".*/Local Settings/Temp.*";

    private static final String WIN_ADDED_SYS_EX2 = "(?i).*/ntuser.dat.*";
    private static final String WIN_REMOVED_SYS_EX = ".*ntuser.dat.*"; // remove this;

    /**
     * Checks to see if we need to apply any of the M20 updates
     */
    @Override
    public boolean isAlreadyApplied(CPService cpService) {
        // Starts as true, so non-Windows systems never run this upgrade.
        boolean applied = true;
        ServiceConfig config = cpService.getConfig();
        IPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        // check if the temp system ex has already been added
        if (SystemProperties.isOs(Os.Windows)) {
            // The removed pattern is not checked. A list that holds both added patterns is treated
            // as done even if ".*ntuser.dat.*" is still there.
            applied = list.contains(WIN_ADDED_SYS_EX) && list.contains(WIN_ADDED_SYS_EX2);
        }

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    /**
     * Apply the M20 system exclude changes on Windows.
     */
    @Override
    public boolean run(CPService cpService) {
        log.info("Applying " + NAME);
        ServiceConfig config = cpService.getConfig();

        IPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        if (SystemProperties.isOs(Os.Windows)) {
            sysEx.addPattern(WIN_ADDED_SYS_EX);

            sysEx.addPattern(WIN_ADDED_SYS_EX2);
            // This replaces the case-sensitive pattern that matched anywhere in the path. The new
            // one is case-insensitive and anchored after a '/'.
            sysEx.removePattern(WIN_REMOVED_SYS_EX);
        }

        config.save();
        log.info("DONE Applying " + NAME);
        return false;
    }
}
