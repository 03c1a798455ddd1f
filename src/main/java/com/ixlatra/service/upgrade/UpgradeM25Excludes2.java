/*
 * Adds browser-cache excludes to each backup set's own system-exclude list, plus three
 * Windows-only entries when the host is Windows. run walks all entries of backupSets, edits each
 * set's list and saves the config once at the end. isAlreadyApplied returns false as soon as one
 * set lacks the Chrome cache pattern. A config with no backup sets therefore counts as applied.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.SystemProperties;

import java.util.List;

public class UpgradeM25Excludes2 implements IUpgrade {

    private static final Logger log = LoggerFactory.getLogger( UpgradeM25Excludes2.class );

    private static final String NAME = UpgradeM25Excludes2.class.getSimpleName();

    private static final String ADDED_SYS_EX_ALL_1 = "(?i).*/Google/Chrome/.*cache.*";
    private static final String ADDED_SYS_EX_ALL_2 = "(?i).*/Mozilla/Firefox/.*cache.*";
    /**
     * These three entries are added with Os.Windows, and only when the host itself is Windows. A
     * set edited on a Mac gains just the two browser patterns.
     */
    private static final String ADDED_SYS_EX_1 = "(?i).:/Config\\.Msi.*";
    private static final String ADDED_SYS_EX_2 = "(?i).*\\.rbf";
    private static final String ADDED_SYS_EX_3 = ".*/Windows/Installer.*";

    @Override
    public boolean isAlreadyApplied( final CPService app ) {
        boolean applied = true;

        final List<BackupSetConfig> sets = app.getConfig().serviceBackup.backup.backupSets.values();
        for ( final BackupSetConfig set : sets )
        {
            final OsPatternList list = set.backupPaths.systemExcludes.getValue();

            // Only the Chrome pattern is checked, so a set that holds it but lacks the Firefox
            // entry still counts as done.
            if ( !list.contains( ADDED_SYS_EX_ALL_1 ) )
            {
                applied = false;
                break;
            }
        }

        log.info( NAME + ".isAlreadyApplied - applied=" + applied );
        return applied;
    }

    @Override
    public boolean run( final CPService app ) {
        log.info( "Applying " + NAME );

        // The OS is read once, before the loop, and reused for every set.
        final boolean win = Os.Windows.equals( SystemProperties.getOs() );
        final ServiceConfig config = app.getConfig();

        final List<BackupSetConfig> sets = config.serviceBackup.backup.backupSets.values();
        for ( final BackupSetConfig set : sets )
        {
            final OsPatternList list = set.backupPaths.systemExcludes.getValue();

            // Unlike the Windows entries below, these two have no Os argument.
            list.addPattern( ADDED_SYS_EX_ALL_1 );
            list.addPattern( ADDED_SYS_EX_ALL_2 );

            if ( win )
            {
                list.addPattern( ADDED_SYS_EX_1, Os.Windows );
                list.addPattern( ADDED_SYS_EX_2, Os.Windows );
                list.addPattern( ADDED_SYS_EX_3, Os.Windows );
            }
        }

        // A single save after the loop writes out the edits made to all sets.
        config.save();
        log.info( "DONE Applying " + NAME );
        return false;
    }
}
