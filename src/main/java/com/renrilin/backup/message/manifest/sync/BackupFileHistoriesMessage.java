/*
 * Carries one batch of backup file histories as byte arrays, along with an entry number, a count
 * of saved files and a done flag. The constructor packs these into slots 1 to 4 after the
 * timestamp, and each getter casts its own slot back. The constructor order and the index
 * constants must therefore agree.
 */
package com.renrilin.backup.message.manifest.sync;

import java.util.Collection;

public final class BackupFileHistoriesMessage extends ABackupSyncMessage implements IBackupServerSyncMessage {

    private static final long serialVersionUID = 6354643440093009785L;
    private static int BFH_INDEX = 1;
    private static int ENTRY_NUM_INDEX = 2;
    private static int NUM_FILES_INDEX = 3;
    private static int DONE_INDEX = 4;

    public BackupFileHistoriesMessage() {
        super();
    }

    public BackupFileHistoriesMessage(long syncTimestamp, Collection<byte[]> backupFileHistories, int entryNumber,
        int numSavedFiles, boolean done) {
        super(new Object[] { new Long(syncTimestamp), backupFileHistories, new Integer(entryNumber),
                new Integer(numSavedFiles), new Boolean(done) });
    }

    public Collection<byte[]> getBackupFileHistories() {
        return (Collection<byte[]>) super.get(BFH_INDEX);
    }

    public int getEntryNumber() {
        return (Integer) super.get(ENTRY_NUM_INDEX);
    }

    public int getNumSavedFiles() {
        return (Integer) super.get(NUM_FILES_INDEX);
    }

    public boolean isDone() {
        return (Boolean) super.get(DONE_INDEX);
    }

    @Override
    public long getRemoteId() {
        // The class's serialVersionUID doubles as its remote id.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode();
    }

}
