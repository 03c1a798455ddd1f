/*
 * Sends a list of Manifest.MissingParentItem entries with the sync timestamp, keeping the list in
 * slot 1 as it was passed to the constructor.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.Manifest;

import java.util.List;

public final class MissingParentMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {

    private static final long serialVersionUID = 253561661802961823L;
    private static int PARENTS_INDEX = 1;

    public MissingParentMessage() {
        super();
    }

    public MissingParentMessage(long syncTimestamp, List<Manifest.MissingParentItem> missingParents) {
        super(new Object[] { new Long(syncTimestamp), missingParents });
    }

    /**
     * The unchecked cast assumes slot 1 holds a List of MissingParentItem; a wrong element type
     * only surfaces when the items are read.
     */
    @SuppressWarnings("unchecked")
    public List<Manifest.MissingParentItem> getMissingParentItems() {
        return (List<Manifest.MissingParentItem>) super.get(PARENTS_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
