/*
 * Returns one batch of secure file versions for a children query, along with the id of the file to
 * continue from. It is handled on the HTTP side by the response handler named in its annotation.
 * All state is kept by the secure-file-versions superclass.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.messageHandler.GetChildrenFileVersionsResponseMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;

/**
 * Names the handler class that turns this result into an HTTP response.
 */
@ResponseMessageHandler(GetChildrenFileVersionsResponseMessageHandler.class)
public class GetChildrenFileVersionsResultMessage extends ASecureFileVersionsResultMessage implements IHttpMessage {

    static private final long serialVersionUID = 2804040250059475752L;

    public GetChildrenFileVersionsResultMessage() {

    }

    public GetChildrenFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet secureFileVersionSet, FileId batchNextFileId) {
        // The query, the version set and the next file id are handed to the superclass unchanged.
        super(backupQueryData, secureFileVersionSet, batchNextFileId);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
