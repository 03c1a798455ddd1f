/*
 * Bundles a target backup manager, a manifest path and the source and target backup identities
 * into one immutable holder that is passed around as a unit.
 */
package com.renrilin.backup;

import com.renrilin.backup.identity.IBackupIdentity;

public class BackupEntityContext {
    private final TargetBackupManager backupManager;
    private final String manifestPath;
    private final IBackupIdentity source;
    private final IBackupIdentity target;

    public BackupEntityContext(TargetBackupManager backupManager, String manifestPath, IBackupIdentity source,
            IBackupIdentity target) {
        // No argument is checked, so null values are stored and returned by the getters as given.
        this.backupManager = backupManager;
        this.manifestPath = manifestPath;
        this.source = source;
        this.target = target;
    }

    public TargetBackupManager getBackupManager() {
        return backupManager;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    public IBackupIdentity getSource() {
        return source;
    }

    public IBackupIdentity getTarget() {
        return target;
    }

}
