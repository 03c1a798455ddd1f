/*
 * Carries one restored file block and converts it to and from the LegacyStructure.RestoreMetadata
 * protobuf message. A reader builds an empty instance with the no-argument constructor and fills
 * it with fromProtobuf; a writer uses the full constructor and toProtobuf. The single blockType
 * byte travels as a one-byte ByteString, read back from its first byte.
 */
package com.renrilin.backup.restore;

import com.renrilin.crypto.MD5Value;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;

/**
 * Contains the metadata for a restored file block: block number, data, source checksum
 * and block type. Can be converted to and from its protobuf form.
 */
public class RestoreMetadata implements Serializable, IProtobufSerializable {

    private static final long serialVersionUID = -7824222575154565349L;
    private long blockNumber;
    private byte[] data;
    private MD5Value sourceStrongChecksum;
    private byte blockType;

    public RestoreMetadata(long blockNumber, byte[] data, MD5Value sourceStrongChecksum, byte blockType) {
        this.blockNumber = blockNumber;
        this.data = data;
        this.sourceStrongChecksum = sourceStrongChecksum;
        this.blockType = blockType;
    }

    public RestoreMetadata() {
    }

    public long getBlockNumber() {
        return blockNumber;
    }

    public byte[] getData() {
        return data;
    }

    public MD5Value getSourceStrongChecksum() {
        return sourceStrongChecksum;
    }

    public byte getBlockType() {
        return blockType;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("RestoreMetadata[");
        buffer.append("blockNumber = ").append(blockNumber);
        buffer.append(", data.length = ").append(data != null ? data.length : 0);
        buffer.append(", sourceStrongChecksum = ").append(sourceStrongChecksum);
        buffer.append(", blockType = ").append(blockType);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Only fields present in the message overwrite this object; absent ones keep their current
     * values. A null message or any other message type throws ProtoException instead of leaving a
     * partly filled object.
     */
    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message != null && message instanceof LegacyStructure.RestoreMetadata) {
            LegacyStructure.RestoreMetadata protoMessage = (LegacyStructure.RestoreMetadata) message;

            if (protoMessage.hasBlockNumber()) {
                this.blockNumber = protoMessage.getBlockNumber();
            }

            if (protoMessage.hasData()) {
                this.data = protoMessage.getData().toByteArray();
            }

            if (protoMessage.hasSourceStrongChecksum()) {
                this.sourceStrongChecksum = new MD5Value(protoMessage.getSourceStrongChecksum().toByteArray());
            }

            // An empty blockType ByteString is skipped, since byteAt(0) would fail on it; extra
            // bytes beyond the first are ignored.
            if (protoMessage.hasBlockType() && protoMessage.getBlockType().size() > 0) {
                this.blockType = protoMessage.getBlockType().byteAt(0);
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
    }

    @Override
    public Message toProtobuf() {
        // blockNumber and blockType are always written, while data and checksum are omitted when
        // null, so fromProtobuf leaves them null on the reading side. ByteString.copyFrom copies
        // the bytes, so later changes to the arrays do not alter the built message.
        LegacyStructure.RestoreMetadata.Builder builder = LegacyStructure.RestoreMetadata.newBuilder();

        builder.setBlockNumber(this.blockNumber);

        if (this.data != null) {
            builder.setData(ByteString.copyFrom(this.data));
        }

        if (sourceStrongChecksum != null) {
            builder.setSourceStrongChecksum(ByteString.copyFrom(sourceStrongChecksum.array()));
        }

        builder.setBlockType(ByteString.copyFrom(new byte[] { blockType }));

        assert (builder.isInitialized());
        return builder.build();
    }
}
