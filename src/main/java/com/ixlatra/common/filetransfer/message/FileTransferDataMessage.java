/*
 * One block of file data sent for a transfer, with its own binary layout in place of object
 * copying. toBytes writes a 22-byte header and then the remaining bytes of dataBuffer, and
 * fromBytes reads them back in the same order. The header holds version (1 byte), request id (8),
 * transfer id (8), compressed flag (1) and weak checksum (4).
 */
package com.ixlatra.common.filetransfer.message;

import com.renrilin.messaging.message.ResponseMessage;

import java.nio.ByteBuffer;

public class FileTransferDataMessage extends ResponseMessage implements IFileTransferMessage {
    private static final long serialVersionUID = 8960917214863792657L;

    private byte protocolVersion;
    private long transferId;
    private boolean compressed;
    private int weakChecksum;
    private ByteBuffer dataBuffer;

    public FileTransferDataMessage() {
    }

    public FileTransferDataMessage(byte protocolVersion, long requestId, long transferId, boolean compressed, int weakChecksum,
            ByteBuffer dataBuffer) {
        this.protocolVersion = protocolVersion;
        this.requestId = requestId;
        this.transferId = transferId;
        this.compressed = compressed;
        this.weakChecksum = weakChecksum;
        this.dataBuffer = dataBuffer;
    }

    @Override
    public byte getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public long getTransferId() {
        return transferId;
    }

    @Override
    public void fromObject(Object o) {
        // Rejects object copying; fromBytes is the way to fill this message in.
        throw new UnsupportedOperationException();
    }

    public boolean isCompressed() {
        return compressed;
    }

    public int getWeakChecksum() {
        return weakChecksum;
    }

    public ByteBuffer getDataBuffer() {
        return dataBuffer;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        protocolVersion = buf.get();
        requestId = buf.getLong();
        transferId = buf.getLong();
        compressed = com.renrilin.io.Byte.toBoolean(buf.get());
        weakChecksum = buf.getInt();
        // The payload is the wrapped array positioned just past the 22-byte header, so
        // dataBuffer's remaining bytes are the data and nothing is copied.
        dataBuffer = buf;
        loadMessageContext();
    }

    @Override
    public byte[] toBytes() {
        // For example, a 100-byte payload gives an array of 122 bytes.
        ByteBuffer buf = ByteBuffer.allocate(1 + 8 + 8 + 1 + 4 + dataBuffer.remaining());
        buf.put(protocolVersion);
        buf.putLong(requestId);
        buf.putLong(transferId);
        buf.put(com.renrilin.io.Byte.fromBoolean(compressed));
        buf.putInt(weakChecksum);
        // duplicate() leaves dataBuffer's position where it was, so repeated toBytes calls produce
        // the same payload.
        buf.put(dataBuffer.duplicate());
        return buf.array();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
