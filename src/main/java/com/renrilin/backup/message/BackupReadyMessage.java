/*
 * Ready message with the same optional code and the same protobuf conversion as the not-ready
 * message, but bound to the legacy BackupReadyMessage protobuf type.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.Message;

public class BackupReadyMessage extends ABackupReadyMessage implements ISecureBackupServerMessage,
        IProtobufSerializable {

    private static final long serialVersionUID = 3546587940915950912L;

    public BackupReadyMessage() {
        super();
    }

    public BackupReadyMessage(BackupNotReadyCode notReadyCode) {
        super(notReadyCode);
    }

    /**
     * Returns this class's own serialVersionUID as its remote id; its value differs from those of
     * the other ready-message classes.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Rejects null and other protobuf message types with ProtoException.
        if (message == null || !(message instanceof LegacyMessages.BackupReadyMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                                        + ". The incoming protobuf message is invalid.");
        }

        LegacyMessages.BackupReadyMessage protoMessage = (LegacyMessages.BackupReadyMessage) message;

        // The code is copied by enum constant name only when present. Otherwise the field keeps
        // its current value, which is null on a new instance.
        if (protoMessage.hasNotReadyCode()) {
            notReadyCode = BackupNotReadyCode.valueOf(protoMessage.getNotReadyCode().name());
        }
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.BackupReadyMessage.Builder builder = LegacyMessages.BackupReadyMessage.newBuilder();

        if (notReadyCode != null) {
            builder.setNotReadyCode(LegacyStructure.BackupNotReadyCode.valueOf(notReadyCode.name()));
        }

        // Has effect only with assertions enabled.
        assert builder.isInitialized();

        return builder.build();
    }
}
