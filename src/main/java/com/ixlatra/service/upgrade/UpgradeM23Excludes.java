/*
 * Adds one Windows system-exclude pattern, WIN_ADDED_SYS_EX, to the service-level exclude list.
 * isAlreadyApplied reports false only on Windows when that pattern is missing. run adds the
 * pattern on Windows and then saves the config on every OS.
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
 * M23 Upgrades: Adds the new Windows system excludes.
 */
public class UpgradeM23Excludes implements IUpgrade
{

    private static final Logger log = LoggerFactory.getLogger( UpgradeM23Excludes.class );
    private static final String NAME = UpgradeM23Excludes.class.getSimpleName();

    private static final String WIN_ADDED_SYS_EX = ".*/AppData/Temp.*";

    @Override
    public boolean isAlreadyApplied( final CPService app )
    {
        final ServiceConfig config = app.getConfig();
        final IPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        // Starts as true, so every non-Windows host reports the upgrade as applied.
        boolean applied = true;

        final Os os = SystemProperties.getOs();

        if ( Os.Windows.equals( os ) )
        {
            if ( !list.contains( WIN_ADDED_SYS_EX ) )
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
        final IPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        final Os os = SystemProperties.getOs();
        // Non-Windows hosts skip the add, but the config.save() below still runs and writes back
        // an unchanged list.
        if ( Os.Windows.equals( os ) )
        {
            sysEx.addPattern( WIN_ADDED_SYS_EX );
        }

        config.save();
        log.info( "DONE Applying " + NAME );
        // Returns false on both branches.
        return false;
    }
}
