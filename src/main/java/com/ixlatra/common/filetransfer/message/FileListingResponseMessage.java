/*
 * Reply to a file listing request that carries a FileListing alongside the base response's error
 * set. The listing is null unless setFileListing or fromObject sets it, and fromObject copies it
 * after the base fields.
 */
package com.ixlatra.common.filetransfer.message;

import com.ixlatra.common.filetransfer.FileListing;
import com.renrilin.messaging.IPriorityMessage;

public class FileListingResponseMessage extends AFileTransferResponseMessage implements IPriorityMessage {
    private static final long serialVersionUID = -7285447357930354018L;

    private FileListing fileListing;

    public FileListingResponseMessage() {
    }

    public FileListingResponseMessage(byte protocolVersion, long transferId) {
        super(protocolVersion, transferId);
    }

    public FileListing getFileListing() {
        return fileListing;
    }

    public void setFileListing(FileListing fileListing) {
        this.fileListing = fileListing;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        FileListingResponseMessage m = (FileListingResponseMessage) o;
        fileListing = m.fileListing;
    }

    /**
     * Returns this class's own serialVersionUID as its remote id.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
