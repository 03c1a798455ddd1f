/*
 * Base for messages with an optional not-ready code, serialized as one four-byte big-endian int:
 * the code's ordinal, or -1 for null.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;

import java.nio.ByteBuffer;

public abstract class ABackupReadyMessage extends ABackupMessage {

    private static final long serialVersionUID = 4024796264001100659L;

    private static final int NULL_INDICATOR = -1;

    protected BackupNotReadyCode notReadyCode;

    public ABackupReadyMessage() {
        super();
    }

    public ABackupReadyMessage(BackupNotReadyCode notReadyCode) {
        super();
        this.notReadyCode = notReadyCode;
    }

    public BackupNotReadyCode getNotReadyCode() {
        return notReadyCode;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // Fewer than four bytes makes getInt throw. A -1 leaves the field as it was, which is null
        // on a new instance. Other values are read as ordinals, so reordering the enum changes
        // what earlier bytes mean.
        int asInt = buf.getInt();
        if (asInt != NULL_INDICATOR) {
            notReadyCode = BackupNotReadyCode.fromOrdinal(asInt);
        }
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate(4);
        int asInt;
        if (notReadyCode != null) {
            asInt = notReadyCode.ordinal();
        } else {
            asInt = NULL_INDICATOR;
        }
        buf.putInt(asInt);
        return buf.array();
    }

}
