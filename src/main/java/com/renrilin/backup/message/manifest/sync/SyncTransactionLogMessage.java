/*
 * Sends an MD5Value lastTxChecksum alongside the sync timestamp in slot 1;
 * SyncTransactionLogResultMessage carries an MD5Value in the same slot.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.crypto.MD5Value;

public final class SyncTransactionLogMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {

	private static final long serialVersionUID = -621901627331996046L;
	private static int LAST_TX_CHECKSUM_INDEX = 1;
            
    public SyncTransactionLogMessage() {
        super();
    }

    public SyncTransactionLogMessage(long syncTimestamp, MD5Value lastTxChecksum) {
        super(new Object[]{new Long(syncTimestamp), lastTxChecksum});
    }
    
    public MD5Value getLastTxChecksum() {
        // Casts slot 1 back to MD5Value without unboxing, so a null checksum is returned as null.
        return (MD5Value) super.get(LAST_TX_CHECKSUM_INDEX);
    }
       
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
