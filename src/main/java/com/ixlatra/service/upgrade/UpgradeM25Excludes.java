package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.SystemProperties;

public class UpgradeM25Excludes implements IUpgrade {

    @SuppressWarnings( "hiding" )
    private static final Logger log = LoggerFactory.getLogger( UpgradeM25Excludes.class );

    private static final String NAME = UpgradeM25Excludes.class.getSimpleName();

    private static final String REMOVED_SYS_EX = ".*/(?:42|\\d{8,})/(?:cp|~).*";
    /**
     * The added ".*" lets any text follow the number segment. For example ".../12345678abc/x/cp1"
     * now matches, while the removed pattern needed "/cp" or "/~" directly after the number.
     */
    private static final String ADDED_SYS_EX = ".*/(?:42|\\d{8,}).*/(?:cp|~).*";
    /**
     * This matches the old hidden-files style entry "/lost+found/". The M23 defaults never add it
     * to systemExcludes, so removing it does nothing if it is not there.
     */
    private static final String REMOVED_SYS_EX_LEGACY_LF = "/lost+found/";
    private static final String REMOVED_SYS_EX_LF = ".*/lost+found/.*";
    /**
     * "\\+" matches a literal plus, so the pattern matches ".../lost+found/..." as intended.
     */
    private static final String ADDED_SYS_EX_LF = ".*/lost\\+found/.*";

    @Override
    public boolean isAlreadyApplied( final CPService app ) {
        final ServiceConfig config = app.getConfig();
        final OsPatternList list = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        boolean applied = true;

        // The ADDED_SYS_EX should be here if the M25Excludes upgrade was already run
        if ( !list.contains( ADDED_SYS_EX ) )
        {
            applied = false;
        }

        log.info( NAME + ".isAlreadyApplied - applied=" + applied );
        return applied;
    }

    @Override
    public boolean run( final CPService app ) {
        log.info( "Applying " + NAME );

        final ServiceConfig config = app.getConfig();
        final OsPatternList sysEx = config.serviceBackup.backup.backupPaths.systemExcludes.getValue();

        // remove the original remote client exclusion
        sysEx.removePattern( REMOVED_SYS_EX );

        // add the refined remote client exclusions
        sysEx.addPattern( ADDED_SYS_EX );

        // remove the legacy lost+found exclusion
        sysEx.removePattern( REMOVED_SYS_EX_LEGACY_LF );

        // remove the old focused lost+found exclusion and target non-windows
        final Os os = SystemProperties.getOs();
        // Windows has no lost+found entries in the defaults, so only the remote-client exclude
        // changes there.
        if ( !Os.Windows.equals( os ) )
        {
            // remove the original focused lost+found exclusion
            sysEx.removePattern( REMOVED_SYS_EX_LF, os );

            // add the lost+found exclusion with the plus sign matched literally
            sysEx.addPattern( ADDED_SYS_EX_LF, os );
        }

        config.save();
        log.info( "DONE Applying " + NAME );
        return false;
    }

}
