/*
 * Asks for the related paths of one source, sending the source id as the LongMessage value; it
 * also implements IPriorityMessage, and its remote id is its serialVersionUID.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.LongMessage;

public class GetRelatedPathsMessage extends LongMessage implements ISecureBackupClientMessage, IPriorityMessage {
    private static final long serialVersionUID = -8930516746677083604L;

    public GetRelatedPathsMessage() {
    }

    public GetRelatedPathsMessage(long sourceId) {
        super(sourceId);
    }

    public long getSourceId() {
        return super.getValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
