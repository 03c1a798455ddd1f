/*
 * Request holding a sync timestamp and a record number, both stored as boxed Long in slots 0 and 1
 * and unboxed by the getters.
 */
package com.renrilin.backup.message.manifest.sync;

public final class GetBlockManifestMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {

    private static final long serialVersionUID = 7289402115626225581L;
    private static int RECORD_NUM_INDEX = 1;

    public GetBlockManifestMessage() {
        super();
    }

    public GetBlockManifestMessage(long syncTimestamp, long recordNumber) {
        super(new Object[] { new Long(syncTimestamp), new Long(recordNumber) });
    }

    public long getRecordNumber() {
        return (Long) super.get(RECORD_NUM_INDEX);
    }

    @Override
    public long getRemoteId() {
        // Returns serialVersionUID, which serves as this message's remote id.
        return serialVersionUID;
    }

}
