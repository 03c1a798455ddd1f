/*
 * Sends a BackupSourceIdentityProperties object with the sync timestamp; it is stored in slot 1
 * and cast back by getProperties.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.identity.BackupSourceIdentityProperties;

public final class SyncManifestPropertiesMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {

	private static final long serialVersionUID = 5786942070999271647L;
	private static int PROPS_INDEX = 1;
    
    public SyncManifestPropertiesMessage() {
        super();
    }

    public SyncManifestPropertiesMessage(long syncTimestamp, BackupSourceIdentityProperties props) {
        super(new Object[]{ new Long(syncTimestamp), props });
    }
    
    public BackupSourceIdentityProperties getProperties() {
        return (BackupSourceIdentityProperties) super.get(PROPS_INDEX);
    }
    
    @Override
    public long getRemoteId() {
        // The remote id equals serialVersionUID, so altering the constant changes the id that
        // other code sees.
        return serialVersionUID;
    }
    
}
