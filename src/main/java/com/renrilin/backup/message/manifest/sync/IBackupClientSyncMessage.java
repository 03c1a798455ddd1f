/*
 * Marker type that adds no methods beyond IBackupSyncMessage; only its constant differs.
 */
package com.renrilin.backup.message.manifest.sync;

public interface IBackupClientSyncMessage extends IBackupSyncMessage {

    public static final long serialVersionUID = 6088561577153208247L;

}
