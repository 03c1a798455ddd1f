/*
 * Base for file transfer requests. It holds the protocol version and transfer id that every
 * request carries and returns them through IFileTransferMessage. Subclasses call fromObject
 * through super to copy these two fields before copying their own.
 */
package com.ixlatra.common.filetransfer.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.peer.RemotePeer;

public abstract class AFileTransferRequestMessage extends RequestMessage implements IFileTransferMessage {
    private static final long serialVersionUID = 902419059857436859L;

    private byte protocolVersion;
    private long transferId;

    public AFileTransferRequestMessage() {
    }

    public AFileTransferRequestMessage(byte protocolVersion, long transferId) {
        this.protocolVersion = protocolVersion;
        this.transferId = transferId;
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
        // Throws ClassCastException when o is not an AFileTransferRequestMessage.
        AFileTransferRequestMessage m = (AFileTransferRequestMessage) o;
        protocolVersion = m.protocolVersion;
        transferId = m.transferId;
    }

    /**
     * Reaches the peer through the message's session.
     */
    public RemotePeer getRemotePeer() {
        return getSession().getRemotePeer();
    }
}
