/*
 * Not-ready message with an optional code. Besides the inherited byte format, it converts to and
 * from a legacy protobuf message, mapping the code between the two enums by constant name.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.Message;

public class BackupNotReadyMessage extends ABackupReadyMessage implements ISecureBackupServerMessage,
        IProtobufSerializable {

    private static final long serialVersionUID = -8484676357773451669L;

    public BackupNotReadyMessage() {
        super();
    }

    public BackupNotReadyMessage(BackupNotReadyCode notReadyCode) {
        super(notReadyCode);
    }

    /**
     * The remote id is the serialVersionUID, so the two cannot be changed independently.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Null or any other protobuf type is rejected with ProtoException before the cast.
        if (message == null || !(message instanceof LegacyMessages.BackupNotReadyMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                                        + ". The incoming protobuf message is invalid.");
        }

        LegacyMessages.BackupNotReadyMessage protoMessage = (LegacyMessages.BackupNotReadyMessage) message;

        // An absent code leaves the field unchanged. A present one is matched by name, so both
        // enums need the same constant names or valueOf throws.
        if (protoMessage.hasNotReadyCode()) {
            notReadyCode = BackupNotReadyCode.valueOf(protoMessage.getNotReadyCode().name());
        }
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.BackupNotReadyMessage.Builder builder = LegacyMessages.BackupNotReadyMessage.newBuilder();

        if (notReadyCode != null) {
            builder.setNotReadyCode(LegacyStructure.BackupNotReadyCode.valueOf(notReadyCode.name()));
        }

        // Checked only when assertions are enabled; otherwise it does nothing.
        assert builder.isInitialized();

        return builder.build();
    }
}
