/*
 * Request carrying a sync timestamp and an entry number, laid out the same way as the deprecated
 * GetBackupFileHistoriesMessage. Only its serialVersionUID, and so its getRemoteId result, tells
 * the two apart.
 */
package com.renrilin.backup.message.manifest.sync;

public final class GetBackupFileHistoriesMessage2 extends ABackupSyncMessage implements IBackupClientSyncMessage {

    private static final long serialVersionUID = -8584440042394486323L;
    private static int ENTRY_NUM_INDEX = 1;

    public GetBackupFileHistoriesMessage2() {
        super();
    }

    public GetBackupFileHistoriesMessage2(long syncTimestamp, int fmfEntryNumber) {
        super(new Object[] { new Long(syncTimestamp), new Integer(fmfEntryNumber) });
    }

    public int getFmfEntryNumber() {
        return (Integer) super.get(ENTRY_NUM_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
