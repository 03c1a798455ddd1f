/*
 * Marker type with no methods, implemented by the data-carrying reply messages in this package.
 */
package com.renrilin.backup.message.manifest.sync;

public interface IBackupServerSyncMessage extends IBackupSyncMessage {

    public static final long serialVersionUID = 6088561577153208248L;

}
