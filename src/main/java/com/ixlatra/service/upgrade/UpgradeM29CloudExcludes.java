package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.SystemProperties;

import java.util.List;

/**
 * Class to add some exclude file patterns for Mac, Windows and Linux.
 */
public class UpgradeM29CloudExcludes implements IUpgrade {
    private static final Logger log = LoggerFactory.getLogger(UpgradeM29CloudExcludes.class);
    private static final String NAME = UpgradeM29CloudExcludes.class.getSimpleName();

    /**
     * This exact string doubles as the applied marker in isAlreadyApplied, so changing it makes
     * the upgrade run again on installs that already have the old pattern.
     */
    private static final String ALL_COOKIES =
        ".*/(cookies|permissions).sqlite(-.{3})?";
    private static final String UNIX_COOKIES =
        ".*/.config/google-chrome/Default/Cookies(-journal)?";

    /**
     * The (?i) prefix makes these Windows patterns case-insensitive, since paths there may differ
     * in case.
     */
    private static final String[] WINDOWS_COOKIES = { "(?i).*/Google/Chrome/User Data/Default/Cookies(-journal)?",
                                                     "(?i).*/Safari/Library/Caches/.*" };
    private static final String WINDOWS_MOBILE_SYNC =
        "(?i).*/(Application Data|AppData)/Apple Computer/Mobile Sync/.*";

    private static final String[] MAC_COOKIES = { ".*/Application Support/Google/Chrome/Default/Cookies(-journal)?",
                                                 ".*/Library/Cookies/(Cookies.binarycookies|com.apple.appstore.plist)" };
    private static final String MAC_MOBILE_SYNC = ".*/Application Support/MobileSync/.*";

    @Override
    public boolean isAlreadyApplied(final CPService app) {
        // Enterprise installs are always skipped, whatever their exclude list holds.
        if (app.getConfig().orgType.isEnterprise()) {
            log.info(NAME
                + " will not be applied.  This upgrade does not apply to an Enterprise/Black/PROe installation.");
            return true;
        }

        final OsPatternList patternList = app.getConfig().serviceBackup.backup.hostSystemExcludes.getValue();
        final List<String> patterns = patternList.getPatternStrings();
        // The check is an exact string match on the shared cookie pattern only; the per-OS
        // patterns are not checked.
        for (String pattern : patterns) {
            if (pattern.equals(ALL_COOKIES)) {
                log.info(NAME + " will not be applied.  It has already been applied.");
                return true;
            }
        }
        log.info(NAME + " will be applied");
        return false;
    }

    @Override
    public boolean run(final CPService app) {
        log.info("Applying " + NAME);
        final OsPatternList patternList = app.getConfig().serviceBackup.backup.hostSystemExcludes.getValue();
        addVirtualImageAndBackupPatternsToAll(patternList);
        addPatternsIfUnix(patternList);
        addPatternsIfWindows(patternList);
        addPatternsIfMac(patternList);
        // The patterns are added to the list returned from the config value, and only the save
        // persists them.
        app.getConfig().save();
        log.info("DONE Applying " + NAME);
        return false;
    }

    private void addPatternsIfMac(final OsPatternList patternList) {
        boolean isMacUpgrade =
            Os.Macintosh.equals(SystemProperties.getOs());
        if (isMacUpgrade) {
            for (String pattern : MAC_COOKIES) {
                patternList.addPattern(pattern, Os.Macintosh);
            }
            patternList.addPattern(MAC_MOBILE_SYNC, Os.Macintosh);
        }
    }

    private void addPatternsIfWindows(final OsPatternList patternList) {
        boolean isWindowsUpgrade =
            Os.Windows.equals(SystemProperties.getOs());
        if (isWindowsUpgrade) {
            for (String pattern : WINDOWS_COOKIES) {
                patternList.addPattern(pattern, Os.Windows);
            }
            patternList.addPattern(WINDOWS_MOBILE_SYNC, Os.Windows);
        }
    }

    /**
     * Linux and Solaris both get the same pattern, each tagged with its own OS.
     */
    private void addPatternsIfUnix(final OsPatternList patternList) {
        boolean isUnixUpgrade =
            Os.Linux.equals(SystemProperties.getOs()) ||
                Os.Solaris.equals(SystemProperties.getOs());
        if (isUnixUpgrade) {
            patternList.addPattern(UNIX_COOKIES, Os.Linux);
            patternList.addPattern(UNIX_COOKIES, Os.Solaris);
        }
    }

    private void addVirtualImageAndBackupPatternsToAll(final OsPatternList patternList) {
        // Added without an OS, unlike the other patterns, so it applies to every platform.
        patternList.addPattern(ALL_COOKIES);
    }
}
