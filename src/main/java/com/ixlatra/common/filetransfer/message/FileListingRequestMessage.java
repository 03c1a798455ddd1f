/*
 * Request for a listing of a source path within a named module. The module name and path travel
 * with the base request's version and transfer id.
 */
package com.ixlatra.common.filetransfer.message;

public class FileListingRequestMessage extends AFileTransferRequestMessage {
    private static final long serialVersionUID = -1623493638146071336L;

    private String moduleName;
    private String sourcePath;

    public FileListingRequestMessage() {
    }

    public FileListingRequestMessage(byte protocolVersion, long transferId, String moduleName, String sourcePath) {
        super(protocolVersion, transferId);
        this.moduleName = moduleName;
        this.sourcePath = sourcePath;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        FileListingRequestMessage m = (FileListingRequestMessage) o;
        moduleName = m.moduleName;
        sourcePath = m.sourcePath;
    }

    /**
     * The serialVersionUID also serves as the remote id. Each message class here returns its own
     * constant, so changing a UID changes that class's id.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
