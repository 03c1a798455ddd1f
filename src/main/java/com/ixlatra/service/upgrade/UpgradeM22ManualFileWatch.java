/*
 * Adds an Office identity database pattern on Macintosh only. Unlike the exclude upgrades, it
 * changes manualFileWatchPatterns, not systemExcludes. On other OSes isAlreadyApplied returns true
 * without reading the config, and run saves the config without changing it.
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
 * Modify the following manual file watch patterns:
 * 
 * <pre>
 * ADD (Mac): .*&#47;Microsoft User Data/Office.*Identities/.*&#47;Database.*
 * </pre>
 */
public class UpgradeM22ManualFileWatch implements IUpgrade {
    private static final Logger log = LoggerFactory.getLogger(UpgradeM22ManualFileWatch.class);
    private static final String NAME = UpgradeM22ManualFileWatch.class.getSimpleName();

    // Microsoft Office identity database files
    private static final String MAC_ADDED_SYS_EX = ".*/Microsoft User Data/Office.*Identities/.*/Database.*";

    @Override
    public boolean isAlreadyApplied(CPService cpService) {
        boolean applied = true;
        Os os = SystemProperties.getOs();
        // The config is read only inside the Mac branch, so other OSes skip the lookup.
        if (Os.Macintosh.equals(os)) {
            ServiceConfig config = cpService.getConfig();
            IPatternList list = config.serviceBackup.backup.backupPaths.manualFileWatchPatterns.getValue();
            applied = list.contains(MAC_ADDED_SYS_EX);
        }

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public boolean run(CPService cpService) {
        log.info("Applying " + NAME);
        ServiceConfig config = cpService.getConfig();
        IPatternList list = config.serviceBackup.backup.backupPaths.manualFileWatchPatterns.getValue();

        Os os = SystemProperties.getOs();
        if (Os.Macintosh.equals(os)) {
            list.addPattern(MAC_ADDED_SYS_EX);
        }

        config.save();
        log.info("DONE Applying " + NAME);
        return false;
    }
}
