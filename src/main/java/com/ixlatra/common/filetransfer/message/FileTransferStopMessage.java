/*
 * Asynchronous notice that a transfer is being stopped. It names the transfer by id and gives a
 * TransferStopReason. Unlike the request and response bases, it extends PeerAsyncMessage directly.
 */
package com.ixlatra.common.filetransfer.message;

import com.renrilin.peer.message.PeerAsyncMessage;

public class FileTransferStopMessage extends PeerAsyncMessage implements IFileTransferMessage {
    private static final long serialVersionUID = 3917834586479521811L;

    public enum TransferStopReason {

        UNKNOWN,
        STOPPED,
        FAILED_CHECKSUM, CHANNEL_CLOSED, DISK_FULL, ERROR_WRITING_BYTES
    }

    private byte protocolVersion;
    private long transferId;
    /**
     * Null after the no-argument constructor until fromObject receives a matching message.
     */
    private TransferStopReason reason;

    public FileTransferStopMessage() {
    }

    public FileTransferStopMessage(byte protocolVersion, long transferId, TransferStopReason reason) {
        this.protocolVersion = protocolVersion;
        this.transferId = transferId;
        this.reason = reason;
    }

    @Override
    public void fromObject(Object o) {
        // Unlike fromObject in the other messages, a non-matching object, including null, is
        // ignored here and leaves every field unchanged instead of throwing.
        if (!(o instanceof FileTransferStopMessage)) {
            return;
        }

        FileTransferStopMessage m = (FileTransferStopMessage) o;
        protocolVersion = m.protocolVersion;
        transferId = m.transferId;
        reason = m.reason;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public byte getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public long getTransferId() {
        return transferId;
    }

    public TransferStopReason getTransferStopReason() {
        return reason;
    }

}
