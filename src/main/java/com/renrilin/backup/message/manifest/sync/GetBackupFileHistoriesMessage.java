/*
 * Deprecated request carrying the sync timestamp and an entry number in slot 1.
 * GetBackupFileHistoriesMessage2 has the same layout under a different serialVersionUID, and so a
 * different remote id.
 */
package com.renrilin.backup.message.manifest.sync;

/**
 * @deprecated use {@link GetBackupFileHistoriesMessage2} instead.
 */
@Deprecated
public final class GetBackupFileHistoriesMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {

    private static final long serialVersionUID = 1708879187683921489L;
    private static int ENTRY_NUM_INDEX = 1;

    public GetBackupFileHistoriesMessage() {
        super();
    }

    /**
     * @deprecated use {@link GetBackupFileHistoriesMessage2#GetBackupFileHistoriesMessage2(long, int)} instead.
     */
    @Deprecated
    public GetBackupFileHistoriesMessage(long syncTimestamp, int fmfEntryNumber) {
        super(new Object[] { new Long(syncTimestamp), new Integer(fmfEntryNumber) });
    }

    public int getFmfEntryNumber() {
        // Unboxes the Integer in slot 1 that the two-argument constructor stores.
        return (Integer) super.get(ENTRY_NUM_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
