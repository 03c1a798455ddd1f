/*
 * Request for one file of a named module. It names the source FileItem and says whether the data
 * should be compressed, and fromObject copies these three fields after the base version and
 * transfer id.
 */
package com.ixlatra.common.filetransfer.message;

import com.ixlatra.common.filetransfer.FileItem;

/**
 * Asks the source peer to send a file of a module. The file's data comes back as
 * FileTransferDataMessage blocks.
 */
public class FileTransferRequestMessage extends AFileTransferRequestMessage {
    private static final long serialVersionUID = -4515300064076558888L;

    private String moduleName;
    private FileItem sourceFile;
    /**
     * Asks for compression; each FileTransferDataMessage has its own compressed flag per block.
     */
    private boolean compressed;

    public FileTransferRequestMessage() {
    }

    public FileTransferRequestMessage(byte protocolVersion, long transferId, String moduleName, FileItem sourceFile, boolean compressed) {
        super(protocolVersion, transferId);
        this.moduleName = moduleName;
        this.sourceFile = sourceFile;
        this.compressed = compressed;
    }

    public String getModuleName() {
        return moduleName;
    }

    public FileItem getSourceFile() {
        return sourceFile;
    }

    public boolean isCompressed() {
        return compressed;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // If o is some other request subclass, such as FileListingRequestMessage, super.fromObject
        // has already copied the base fields before this cast throws ClassCastException.
        FileTransferRequestMessage m = (FileTransferRequestMessage) o;
        moduleName = m.moduleName;
        sourceFile = m.sourceFile;
        compressed = m.compressed;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
