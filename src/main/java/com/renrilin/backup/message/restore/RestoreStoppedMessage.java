/*
 * Wraps a three-slot object array (completed flag, error flag, session timestamp) as a server
 * message that can be read through typed getters and converted to and from its protobuf form. The
 * constructor fills the slots in index order. fromProtobuf replaces the whole array and leaves a
 * slot null when its protobuf field is absent. toProtobuf copies the slots back only when all
 * three exist. The getters unbox their slot, so the slot must hold a value.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public final class RestoreStoppedMessage extends ObjectArrayMessage implements ISecureBackupServerMessage, IProtobufSerializable {

    private static final long serialVersionUID = 6761991763772067555L;
    /**
     * Slot positions in the object array; the constructor, fromProtobuf and toProtobuf all depend
     * on this order.
     */
    private static final int COMPLETED_INDEX = 0;
    private static final int ERROR_INDEX = 1;
    private static final int SESSION_TIMESTAMP_INDEX = 2;

    public RestoreStoppedMessage() {

    }

    public RestoreStoppedMessage(boolean completed, boolean error, long sessionTimestamp) {
        super(new Object[] { Boolean.valueOf(completed), Boolean.valueOf(error), Long.valueOf(sessionTimestamp) });
    }

    public boolean isCompleted() {
        return (Boolean) super.get(COMPLETED_INDEX);
    }

    public boolean isError() {
        return (Boolean) super.get(ERROR_INDEX);
    }

    public long getSessionTimestamp() {
        return (Long) super.get(SESSION_TIMESTAMP_INDEX);
    }

    @Override
    public long getRemoteId() {
        // The message type id is the serialVersionUID constant itself.
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // A null message or one of any other protobuf type is rejected with ProtoException instead
        // of being ignored.
        if (null != message && message instanceof LegacyMessages.RestoreStoppedMessage == true) {
            LegacyMessages.RestoreStoppedMessage protoMessage = (LegacyMessages.RestoreStoppedMessage) message;
            Boolean isCompleted = null;
            Boolean isError = null;
            Long sessionTimestamp = null;

            if (protoMessage.hasIsCompleted()) {
                isCompleted = new Boolean(protoMessage.getIsCompleted());
            }

            if (protoMessage.hasIsError()) {
                isError = new Boolean(protoMessage.getIsError());
            }

            if (protoMessage.hasSessionTimestamp()) {
                sessionTimestamp = new Long(protoMessage.getSessionTimestamp());
            }

            // An absent field stays null in its slot instead of taking a default value.
            super.setObject(new Object[] { isCompleted, isError, sessionTimestamp });
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.RestoreStoppedMessage.Builder builder = LegacyMessages.RestoreStoppedMessage.newBuilder();
        Object[] objs = super.getObjectArray();

        // SESSION_TIMESTAMP_INDEX is the highest index, so a length above 2 means all three slots
        // exist; with a shorter or null array the builder is built with no fields set.
        if (objs != null && objs.length > SESSION_TIMESTAMP_INDEX) {
            builder.setIsCompleted((Boolean) objs[COMPLETED_INDEX]);
            builder.setIsError((Boolean) objs[ERROR_INDEX]);
            builder.setSessionTimestamp((Long) objs[SESSION_TIMESTAMP_INDEX]);
        }

        assert (builder.isInitialized());

        return builder.build();
    }
}
