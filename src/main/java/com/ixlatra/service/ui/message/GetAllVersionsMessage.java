/*
 * Queries all versions for the backup described by a BackupQueryData, and declares
 * GetAllVersionsResultMessage as the reply type.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.backup.restore.BackupQueryData;

@ResponseType(GetAllVersionsResultMessage.class)
public class GetAllVersionsMessage extends ABackupQueryMessage implements IHttpMessage {

    static private final long serialVersionUID = -7752752584264506632L;

    public GetAllVersionsMessage() {

    }

    public GetAllVersionsMessage(BackupQueryData lBackupQueryData) {
        // The query data is kept by the backup query superclass.
        super(lBackupQueryData);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
