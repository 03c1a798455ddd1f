/*
 * Adds OS-specific system-exclude patterns: two on Macintosh, one on Windows, none elsewhere.
 * isAlreadyApplied and run branch on the same getOs result, so on any other OS the upgrade reports
 * applied and run only saves the config unchanged.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * Modify the following system exclude patterns:
 * 
 * <pre>
 * ADD (Mac): .*&#47;Microsoft User Data/Entourage Temp/.*
 * ADD (Mac): /private/Network/.*
 * ADD (Win): .*&#47;AppData/Local/Temp.*
 * </pre>
 */
public class UpgradeM22Excludes implements IUpgrade {
    private static final Logger log = LoggerFactory.getLogger(UpgradeM22Excludes.class);
    private static final String NAME = UpgradeM22Excludes.class.getSimpleName();

    // add the following "temp" system excludes.

    // Entourage temp files
    private static final String MAC_ADDED_SYS_EX = ".*/Microsoft User Data/Entourage Temp/.*";

    private static final String MAC_ADDED_SYS_EX2 = "/private/Network/.*";

    /**
     * With no slash before the trailing .*, this also matches names that only begin with Temp,
     * such as a Temp2 directory.
     */
    private static final String WIN_ADDED_SYS_EX = ".*/AppData/Local/Temp.*";

    @Override
    public boolean isAlreadyApplied(CPService cpService) {
        boolean applied = true;
        ServiceConfig config = cpService.getConfig();
        IPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        Os os = SystemProperties.getOs();
        // With the constant on the left, a null OS makes equals return false, so it falls through
        // to the applied default instead of throwing.
        if (Os.Macintosh.equals(os)) {
            // Both Mac patterns must be present. If only one is, run adds both again.
            applied = list.contains(MAC_ADDED_SYS_EX) && list.contains(MAC_ADDED_SYS_EX2);
        }
        else if (Os.Windows.equals(os)) {
            applied = list.contains(WIN_ADDED_SYS_EX);
        }

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public boolean run(CPService cpService) {
        log.info("Applying " + NAME);
        ServiceConfig config = cpService.getConfig();

        IPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        Os os = SystemProperties.getOs();
        if (Os.Macintosh.equals(os)) {
            sysEx.addPattern(MAC_ADDED_SYS_EX);
            sysEx.addPattern(MAC_ADDED_SYS_EX2);
        }
        else if (Os.Windows.equals(os)) {
            sysEx.addPattern(WIN_ADDED_SYS_EX);
        }

        // The config is saved on every OS, even when no pattern changed.
        config.save();
        log.info("DONE Applying " + NAME);
        return false;
    }
}
