/*
 * Carries a chunk of block manifest data as raw bytes, with the last block number, a done flag,
 * the first record number and the total record count. These fill slots 1 to 5 after the timestamp,
 * in constructor order. The numeric fields are stored boxed as Long, so each getter unboxes and
 * throws NullPointerException on a null slot.
 */
package com.renrilin.backup.message.manifest.sync;

public final class BlockManifestDataMessage extends ABackupSyncMessage implements IBackupServerSyncMessage {

    private static final long serialVersionUID = 3655318900679768779L;
    private static int DATA_INDEX = 1;
    private static int LAST_BLOCK_NUM_INDEX = 2;
    private static int DONE_INDEX = 3;
    private static int FIRST_REC_NUM_INDEX = 4;
    private static int TOTAL_NUM_RECORDS_INDEX = 5;

    public BlockManifestDataMessage() {
        super();
    }

    public BlockManifestDataMessage(long syncTimestamp, byte[] data, long lastBlockNum, boolean done,
        long firstRecordNum, long totalNumRecords) {
        super(new Object[] { new Long(syncTimestamp), data, new Long(lastBlockNum), new Boolean(done),
                new Long(firstRecordNum), new Long(totalNumRecords) });
    }

    public byte[] getData() {
        return (byte[]) super.get(DATA_INDEX);
    }

    public long getLastBlockNumber() {
        return (Long) super.get(LAST_BLOCK_NUM_INDEX);
    }

    public boolean isDone() {
        return (Boolean) super.get(DONE_INDEX);
    }

    public long getFirstRecordNum() {
        return (Long) super.get(FIRST_REC_NUM_INDEX);
    }

    public long getTotalNumberRecords() {
        return (Long) super.get(TOTAL_NUM_RECORDS_INDEX);
    }

    @Override
    public long getRemoteId() {
        // The remote id is the serialVersionUID, which is distinct for each message class here.
        return serialVersionUID;
    }

}
