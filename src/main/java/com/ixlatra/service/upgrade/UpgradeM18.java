/*
 * Updates the saved backup config. It adds two system-exclude patterns, turns on the backup
 * listener for channel-partner configs, and replaces OS-specific exclude patterns with forms
 * ending in ".*". run edits the pattern list taken from the config in place, saves the config once
 * at the end, and always returns false.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

public class UpgradeM18 implements IUpgrade {
    private static final Logger log = LoggerFactory.getLogger(UpgradeM18.class);

    // Restore temp files
    private static final String NEW_SYS_EX = ".*\\.cprestoretmp.*";

    // The application's own cache, log, conf, manifest and upgrade directories
    private static final String NEW_SYS_EX2 = "(?i).*/" + CPService.getAppBaseName() + ".*/(?:cache|log|conf|manifest|upgrade)/.*";

    /**
     * Checks to see if we need to apply the M18 updates
     */
    @Override
    public boolean isAlreadyApplied(CPService cpService) {
        boolean applied = false;
        ServiceConfig config = cpService.getConfig();
        IPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        
        // Only the two added patterns decide the result. The rewritten OS patterns are not
        // checked, so a config holding both added patterns counts as applied whatever form its
        // other excludes have.
        applied = list.contains(NEW_SYS_EX) && list.contains(NEW_SYS_EX2);

        log.info("UpgradeM18.isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public boolean run(CPService cpService) {
        log.info("Applying UpgradeM18");
        boolean startupFixes = false;

        ServiceConfig config = cpService.getConfig();

        // Turn on archiving listener if this is CP
        Boolean channelPartner = config.channelPartner.getValue();
        // The null check keeps an unset flag from being unboxed; an unset flag counts as not a
        // channel partner.
        if (channelPartner != null && channelPartner) {
            config.servicePeer.listenForBackup.setValue(true);
        }

        // The list is changed in place, so the edits below reach the config object that save
        // writes out.
        IPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();
        sysEx.addPattern(NEW_SYS_EX);

        sysEx.addPattern(NEW_SYS_EX2);

        // append ".*" to the existing system excludes
        if (SystemProperties.isOs(Os.Windows)) {
            // Windows is tested first, then Macintosh; any other OS takes the last branch.
            fixSystemExclude(sysEx, ".*\\$RECYCLE\\.BIN/");
            fixSystemExclude(sysEx, ".*/System Volume Information/");
            fixSystemExclude(sysEx, ".*/RECYCLER/");
            fixSystemExclude(sysEx, ".*/Temporary Internet Files/");
        }
        else if (SystemProperties.isOs(Os.Macintosh)) {
            fixSystemExclude(sysEx, "/dev/");
            fixSystemExclude(sysEx, "/\\.vol/");
            fixSystemExclude(sysEx, ".*/Trash/");
            fixSystemExclude(sysEx, ".*/Network Trash Folder/");
            fixSystemExclude(sysEx, ".*/Library/Caches/");
            fixSystemExclude(sysEx, ".*\\.Spotlight-.*/");
            fixSystemExclude(sysEx, "/Network/");
            fixSystemExclude(sysEx, "/tmp/");
            fixSystemExclude(sysEx, "/cores/");
            fixSystemExclude(sysEx, "/afs/");
            fixSystemExclude(sysEx, "/automount/");
            fixSystemExclude(sysEx, "/private/tmp/");
            fixSystemExclude(sysEx, "/private/var/run/");
            fixSystemExclude(sysEx, "/private/var/spool/postfix/");
            fixSystemExclude(sysEx, "/private/var/vm/");
            fixSystemExclude(sysEx, "/lost+found/");
        }
        else {
            // assume Linux
            fixSystemExclude(sysEx, "/dev/");
            fixSystemExclude(sysEx, "/mnt/");
            fixSystemExclude(sysEx, "/proc/");
            fixSystemExclude(sysEx, "/lost+found/");
            fixSystemExclude(sysEx, "/tmp/");
            fixSystemExclude(sysEx, "/proc/");
        }

        // A single save after all edits writes the listener flag and every pattern change
        // together.
        config.save();
        log.info("DONE Applying UpgradeM18");
        return startupFixes;
    }

    /**
     * Replaces the old exclusion pattern with a new one, created from oldPattern + .*
     */
    private static void fixSystemExclude(final IPatternList list, final String oldPattern) {
        // For example, "/tmp/" becomes "/tmp/.*", which as a regex also covers paths below the
        // directory, such as "/tmp/a/b".
        String newPattern = oldPattern + ".*";
        try {
            list.removePattern(oldPattern);
            list.addPattern(newPattern);
        }
        catch (Throwable e) {
            // Any Throwable, Errors included, is logged as a warning and swallowed, so one failing
            // pattern does not stop the remaining calls in run.
            log.warn("Exception adding new pattern " + newPattern + ", e=" + e);
        }
    }
}
