/*
 * Base for file transfer responses. Besides the protocol version and transfer id it keeps a set of
 * error codes, and a response counts as successful exactly when that set is empty. Subclasses call
 * fromObject through super before copying their own fields.
 */
package com.ixlatra.common.filetransfer.message;

import com.ixlatra.common.filetransfer.FileTransferErrorCode;
import com.renrilin.messaging.message.ResponseMessage;

import java.util.HashSet;
import java.util.Set;

public abstract class AFileTransferResponseMessage extends ResponseMessage implements IFileTransferMessage {
    private static final long serialVersionUID = -292198660919343341L;

    private byte protocolVersion;
    private long transferId;
    /**
     * Because this is a set, adding the same error code twice records it once.
     */
    private Set<FileTransferErrorCode> errors = new HashSet<FileTransferErrorCode>();

    public AFileTransferResponseMessage() {
    }

    public AFileTransferResponseMessage(byte protocolVersion, long transferId) {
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

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public Set<FileTransferErrorCode> errorSet() {
        return errors;
    }

    public void addError(FileTransferErrorCode error) {
        errors.add(error);
    }

    @Override
    public void fromObject(Object o) {
        AFileTransferResponseMessage m = (AFileTransferResponseMessage) o;
        protocolVersion = m.protocolVersion;
        transferId = m.transferId;
        // Takes the other message's set object itself, so later addError calls on either message
        // show up in both.
        errors = m.errors;
    }
}
