/*
 * Swaps selected system-exclude patterns for the host OS. On Windows it removes two old entries
 * and adds six; on Mac it removes two and adds two; other systems get no pattern changes. Every
 * contains, removePattern and addPattern call passes the current Os from SystemProperties, so only
 * that OS's entries are touched. isAlreadyApplied tests only for the first added pattern of the
 * host OS. run saves the config after its edits whatever the OS.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.SystemProperties;

/**
 * M24 upgrades: updates the Windows and Mac system excludes.
 */
public class UpgradeM24Excludes implements IUpgrade {

    @SuppressWarnings( "hiding" )
    private static final Logger log = LoggerFactory.getLogger( UpgradeM24Excludes.class );
    private static final String NAME = UpgradeM24Excludes.class.getSimpleName();

    /**
     * Each removed entry has a replacement that differs only in its regex text. The .LOG entry
     * gains a trailing .*, and the recycle-bin entry gains (?i) as WIN_ADDED_SYS_EX_6. The Mac
     * previous-systems entry drops .localized, and the Mac lost+found entry gains a leading .* so
     * it matches at any depth.
     */
    private static final String WIN_REMOVED_SYS_EX = ".*UsrClass\\.dat\\.LOG";
    private static final String WIN_REMOVED_SYS_EX_2 = ".*\\$RECYCLE\\.BIN/.*";
    private static final String WIN_ADDED_SYS_EX_1 = ".*UsrClass\\.dat\\.LOG.*";
    private static final String WIN_ADDED_SYS_EX_2 = ".*/Windows/Temp.*";
    private static final String WIN_ADDED_SYS_EX_3 = "(?i).*/Microsoft.*/Windows/.*\\.log";
    private static final String WIN_ADDED_SYS_EX_4 = ".*/Microsoft.*/Windows/Cookies.*";
    private static final String WIN_ADDED_SYS_EX_5 = ".*/Microsoft.*/RecoveryStore.*";
    private static final String WIN_ADDED_SYS_EX_6 = "(?i).*\\$RECYCLE\\.BIN/.*";

    private static final String MAC_REMOVED_SYS_EX = "/Previous Systems.localized.*";
    private static final String MAC_REMOVED_SYS_EX_2 = "/lost+found/.*";
    private static final String MAC_ADDED_SYS_EX = "/Previous Systems.*";
    private static final String MAC_ADDED_SYS_EX_2 = ".*/lost+found/.*";

    @Override
    public boolean isAlreadyApplied( final CPService app )
    {
        final ServiceConfig config = app.getConfig();
        final OsPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        boolean applied = true;

        final Os os = SystemProperties.getOs();

        // Hosts other than Windows and Mac keep applied as true and so report the upgrade as
        // applied.
        if ( Os.Windows.equals( os ) )
        {
            if ( !list.contains( WIN_ADDED_SYS_EX_1, os ) )
            {
                applied = false;
            }
        }
        else if ( Os.Macintosh.equals( os ) )
        {
            if ( !list.contains( MAC_ADDED_SYS_EX, os ) )
            {
                applied = false;
            }
        }

        log.info( NAME + ".isAlreadyApplied - applied=" + applied );
        return applied;
    }

    @Override
    public boolean run( final CPService app )
    {
        log.info( "Applying " + NAME );
        final ServiceConfig config = app.getConfig();
        final OsPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        final Os os = SystemProperties.getOs();

        if ( Os.Windows.equals( os ) )
        {
            // remove existing patterns
            sysEx.removePattern( WIN_REMOVED_SYS_EX, os );
            sysEx.removePattern( WIN_REMOVED_SYS_EX_2, os );

            // add new/updated patterns
            sysEx.addPattern( WIN_ADDED_SYS_EX_1, os );
            sysEx.addPattern( WIN_ADDED_SYS_EX_2, os );
            sysEx.addPattern( WIN_ADDED_SYS_EX_3, os );
            sysEx.addPattern( WIN_ADDED_SYS_EX_4, os );
            sysEx.addPattern( WIN_ADDED_SYS_EX_5, os );
            sysEx.addPattern( WIN_ADDED_SYS_EX_6, os );
        }
        else if ( Os.Macintosh.equals( os ) )
        {
            // remove existing patterns
            sysEx.removePattern( MAC_REMOVED_SYS_EX, os );
            sysEx.removePattern( MAC_REMOVED_SYS_EX_2, os );

            // add new/updated patterns
            sysEx.addPattern( MAC_ADDED_SYS_EX, os );
            sysEx.addPattern( MAC_ADDED_SYS_EX_2, os );
        }

        // Runs even when neither branch did, for example on Linux, and then writes back an
        // unchanged list.
        config.save();
        log.info( "DONE Applying " + NAME );
        // Returns false regardless of OS.
        return false;
    }
}
