/*
 * Asks the service to create an archive for a folder path and declares
 * CreateFolderArchiveResponseMessage as the reply type. fromObject copies the path from a received
 * instance.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

/**
 * Pairs this request with its response type.
 */
@ResponseType(CreateFolderArchiveResponseMessage.class)
public class CreateFolderArchiveRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    static private final long serialVersionUID = -1684671243025294480L;

    private String path;

    public CreateFolderArchiveRequestMessage() {

    }

    public CreateFolderArchiveRequestMessage(String lPath) {
        this.path = lPath;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void fromObject(Object object) {
        // The cast throws ClassCastException for any other message type.
        CreateFolderArchiveRequestMessage msg = (CreateFolderArchiveRequestMessage) object;
        this.path = msg.path;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
