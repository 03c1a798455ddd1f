/*
 * Migrates an older license to newer backup permissions: ANY gains BACKUP, and REALTIME gains
 * ADVANCED_SETTINGS and HIGH_ENCRYPTION when they are missing. isAlreadyApplied asks for the run
 * only when all of these hold: lastKnownVersion is set and not above the fixed threshold, the
 * license is a License, it holds none of the three new permissions, and it holds ANY or REALTIME.
 * run edits the license from the model and saves it through app.getModel().save() rather than
 * through the service config.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.License;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class UpgradeM25License implements IUpgrade {

    private static final String NAME = UpgradeM25License.class.getSimpleName();

    @SuppressWarnings( "hiding" )
    private static final Logger log = LoggerFactory.getLogger( UpgradeM25License.class );

    @Override
    public boolean isAlreadyApplied( final CPService app )
    {
        final Long lastKnownVersion = app.getConfig().servicePeer.lastKnownVersion.getValue();

        // Check to see if this is an actual upgrade or not
        if ( lastKnownVersion == null || lastKnownVersion > 1268066820719L)
        {
            log.info( NAME + ".isAlreadyApplied - applied=true - not upgrade from M24" );
            return true;
        }

        final ILicense lic = app.getModel().getLicense();

        // If there is not a valid c42 license then this isn't applicable
        if (!(lic instanceof License) )
        {
            // Reached for null or for any ILicense other than License. Unlike the other early
            // exits, it returns without a log line.
            return true;
        }

        // If they somehow have a 'new' permission don't mess with it!
        if ( lic.isAuthorized( C42PermissionBackup.Backup.BACKUP ) )
        {
            log.info( NAME + ".isAlreadyApplied - applied=true - already have backup permission which is new." );
            return true;
        }

        if ( lic.isAuthorized( C42PermissionBackup.Backup.ADVANCED_SETTINGS ) )
        {
            log.info( NAME + ".isAlreadyApplied - applied=true - already have advanced settings permission which is new." );
            return true;
        }

        if ( lic.isAuthorized( C42PermissionBackup.Backup.HIGH_ENCRYPTION ) )
        {
            log.info( NAME + ".isAlreadyApplied - applied=true - already have high encryption permission which is new." );
            return true;
        }

        // If they have one of the old permissions then the upgrade applies
        final boolean any = lic.isAuthorized( C42PermissionBackup.Backup.ANY );
        final boolean realtime = lic.isAuthorized( C42PermissionBackup.Backup.REALTIME );
        // Either old permission is enough. For example, ANY without REALTIME returns false, and
        // run then only adds BACKUP.
        if ( any || realtime )
        {
            return false;
        }

        // Or else they can't backup so do nothing
        log.info( NAME + ".isAlreadyApplied - applied=true - license doesn't have permissions." );
        return true;
    }

    @Override
    public boolean run( final CPService app )
    {
        log.info( "Applying " + NAME );

        // The cast matches the instanceof check in isAlreadyApplied; a license of any other type
        // would throw ClassCastException here.
        final License lic = (License) app.getModel().getLicense();

        final boolean any = lic.isAuthorized( C42PermissionBackup.Backup.ANY );
        if ( any )
        {
            log.info( "  ANY to BACKUP" );
            lic.addPermissions( C42PermissionBackup.Backup.BACKUP );
        }

        final boolean realtime = lic.isAuthorized( C42PermissionBackup.Backup.REALTIME );
        if ( realtime )
        {
            // Each new permission is added only if it is missing. A license that already has one
            // of them gains only the other.
            if ( !lic.isAuthorized( C42PermissionBackup.Backup.ADVANCED_SETTINGS ) )
            {
                log.info( "  Add ADVANCED_SETTINGS" );
                lic.addPermissions( C42PermissionBackup.Backup.ADVANCED_SETTINGS );
            }

            if ( !lic.isAuthorized( C42PermissionBackup.Backup.HIGH_ENCRYPTION ) )
            {
                log.info( "  Add HIGH_ENCRYPTION" );
                lic.addPermissions( C42PermissionBackup.Backup.HIGH_ENCRYPTION );
            }
        }

        log.info( "DONE Applying " + NAME );
        // Persists the permission changes through the model, not through config.save().
        app.getModel().save();
        // Returns false even when neither permission branch changed anything.
        return false;
    }
}
