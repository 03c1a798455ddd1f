/*
 * Request for a file's contents that passes its BackupQueryData to the superclass; the annotation
 * names GetFileContentsResultMessage as the reply type, and getRemoteId returns this class's
 * serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.backup.restore.BackupQueryData;

@ResponseType(GetFileContentsResultMessage.class)
public class GetFileContentsMessage extends ABackupQueryMessage implements IHttpMessage {

    static final long serialVersionUID = 3020469699300612362L;

    public GetFileContentsMessage() {
    }

    public GetFileContentsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
