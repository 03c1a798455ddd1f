/*
 * Final reply to a file transfer request, adding a completed flag to the base error set, version
 * and transfer id.
 */
package com.ixlatra.common.filetransfer.message;

/**
 * Tells the peer whether the request was valid (no errors) and whether the transfer completed.
 */
public class FileTransferResponseMessage extends AFileTransferResponseMessage {
    private static final long serialVersionUID = 9094861360382382081L;

    /**
     * False unless setCompleted or fromObject sets it, so a response can succeed with no errors
     * yet report the transfer as not completed.
     */
    private boolean completed;

    public FileTransferResponseMessage() {
    }

    public FileTransferResponseMessage(byte protocolVersion, long transferId) {
        super(protocolVersion, transferId);
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        FileTransferResponseMessage m = (FileTransferResponseMessage) o;
        completed = m.completed;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
