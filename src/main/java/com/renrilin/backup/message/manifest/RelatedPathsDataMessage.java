/*
 * Sends a batch of BackupFilePathData for one source as a three-slot object array holding the
 * collection, a done flag and the source id, each read back by its index constant.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.BackupFilePathData;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;

import java.util.Collection;

public final class RelatedPathsDataMessage extends ObjectArrayMessage implements ISecureBackupServerMessage,
        IPriorityMessage {
    private static final long serialVersionUID = -1055844579197947158L;

    private static int DATA_INDEX = 0;
    private static int DONE_INDEX = 1;
    private static int SOURCE_ID_INDEX = 2;

    public RelatedPathsDataMessage() {
    }

    public RelatedPathsDataMessage(Collection<BackupFilePathData> data, boolean done, long sourceId) {
        // Slot order here must match DATA_INDEX, DONE_INDEX and SOURCE_ID_INDEX, which the getters
        // use to pick values out of the array.
        super(new Object[] { data, new Boolean(done), new Long(sourceId) });
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public Collection<BackupFilePathData> getData() {
        return (Collection) super.get(DATA_INDEX);
    }

    public boolean isDone() {
        // The Boolean and Long slots are unboxed by these getters, so each slot must hold a
        // non-null value of that exact type.
        return (Boolean) super.get(DONE_INDEX);
    }

    public long getSourceId() {
        return (Long) super.get(SOURCE_ID_INDEX);
    }

}
