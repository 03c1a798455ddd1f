/*
 * Decides whether a backup server can take a backup now, returning the first applicable not-ready
 * code or null when ready, and separately decides whether a restore may go ahead despite such a
 * code. The checks run in a fixed order. Migration comes first, then lockdown, block, manifest
 * initialization, maintenance, network block and mount-point capacity, all only for servers used
 * for backup. Move status and the manager-wide code come last and apply to every server.
 */
package com.renrilin.backup;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;

/**
 * A set of rules to check to determine if a backup (to a partner server) is ready.
 */
public class BackupNotReadyRules {
    
    private static final Logger log = LoggerFactory.getLogger(BackupNotReadyRules.class);
    
    /**
     * Each later check runs only while notReadyCode is still null, so the earliest failing rule
     * wins. For example, a locked-down server that also lacks mount-point capacity reports
     * LICENSE_LIMIT_REACHED.
     */
    public static final BackupNotReadyCode getBackupNotReadyCode(BackupServer source) {

        BackupNotReadyCode notReadyCode = null;

        /*
         * check for migration needed, but only if not initialized already
         */
        if (source.isUsingForBackup() && !source.getManifestMgr().isInitialized()) {
            // Migration is examined only before the manifest is initialized; once a later
            // initialize() call succeeds, subsequent calls skip this check.
            boolean migrationNeeded = isManifestMigrationNeeded(source);
            if (migrationNeeded) {
                log.info(source.msg("backupReady(): MANIFEST_MIGRATION_NEEDED"));
                notReadyCode = BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED;
            }
        }

        // check for backup disabled / not available...
        if (notReadyCode == null && source.isUsingForBackup()) {
            // Lockdown and block both yield LICENSE_LIMIT_REACHED and differ only in log level.
            if (source.getBackupManager().isLockedDown(source.getSourceId())) {
                log.info(source.msg("backupReady(): Server is locked down - LICENSE_LIMIT_REACHED"));
                notReadyCode = BackupNotReadyCode.LICENSE_LIMIT_REACHED;

            } else if (source.getBackupManager().isBlocked(source.getSourceId())) {
                log.warn(source.msg("backupReady(): Server is blocked - LICENSE_LIMIT_REACHED"));
                notReadyCode = BackupNotReadyCode.LICENSE_LIMIT_REACHED;

            } else if (!source.getManifestMgr().initialize()) {
                // initialize() is invoked, not merely queried, so reaching this branch attempts
                // initialization; it is reached only after the lockdown and block checks pass.
                log.warn(source.msg("backupReady(): Failed to initialize manifest - MANIFEST_NOT_INITIALIZED"));
                notReadyCode = BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;

            } else if (isMaintenanceRequired(source)) {
                log.info(source.msg("backupReady(): Maintence required - MANIFEST_MAINTENANCE"));
                notReadyCode = BackupNotReadyCode.MANIFEST_MAINTENANCE;

            } else if (source.isBlacklisted()) {
                log.warn(source.msg("backupReady(): Network is blocked - NETWORK_BLOCKED"));
                notReadyCode = BackupNotReadyCode.NETWORK_BLOCKED;

            } else if (!source.getBackupManager().hasMountPointCapacity(source.getSourceId())) {
                log.warn(source.msg("backupReady(): MountPoint capacity reached - NOT_AVAILABLE"));
                notReadyCode = BackupNotReadyCode.NOT_AVAILABLE;
            }
        }

        // Servers not used for backup come straight here. The manager-wide code is consulted only
        // for non-child servers, and a null from it leaves the server ready.
        if (notReadyCode == null) {
            if (source.getBackupManager().isBeingMoved(source)) {
                notReadyCode = BackupNotReadyCode.MANIFEST_MOVED;

            } else if (!source.isChild()) {
                BackupNotReadyCode disabledCode = source.getBackupManager().getBackupNotReadyCode();
                if (disabledCode != null) {
                    notReadyCode = disabledCode;
                }
            }
        }

        return notReadyCode;
    }

    /**
     * An IOException reading the archive properties counts as no migration needed, so the later
     * checks still run.
     */
    private static boolean isManifestMigrationNeeded(BackupServer source) {
        boolean migrationNeeded = false;
        try {
            BackupArchiveProperties props = source.getManifestMgr().getProperties();
            if (props.isMigrationNeeded()) {
                migrationNeeded = true;
            }
        } catch (IOException e) {
        }
        return migrationNeeded;
    }

    /**
     * An IOException reading the server properties counts as no maintenance required.
     */
    private static boolean isMaintenanceRequired(BackupServer source) {
        boolean maintRequired = false;
        try {
            BackupServerProperties props = source.getManifestMgr().getServerProperties();
            if (props.isMaintenanceRequired()) {
                maintRequired = true;
            }
        } catch (IOException e) {
        }
        return maintRequired;
    }

    /**
     * Whether a restore may proceed despite the given not-ready code.
     */
    public static boolean isOkForRestore(BackupNotReadyCode notReadyCode, boolean restoreServer, boolean thisComputer) {
        // Example: LICENSE_LIMIT_REACHED allows restore when thisComputer is false and blocks it
        // when true; MANIFEST_NOT_INITIALIZED allows it only when restoreServer is true; any code
        // not listed blocks restore.
        if (notReadyCode == null) {
            return true;
        }

        if (notReadyCode == BackupNotReadyCode.INVALID_BLOCK_NUMBER) {
            return true;
        }

        if (notReadyCode == BackupNotReadyCode.MANIFEST_NOT_INITIALIZED && restoreServer) {
            return true;
        }

        if (notReadyCode == BackupNotReadyCode.LICENSE_LIMIT_REACHED && !thisComputer) {
            return true;
        }

        return false;
    }

}
