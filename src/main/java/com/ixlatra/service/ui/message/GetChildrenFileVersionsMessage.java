/*
 * Asks for the file versions under an entry of a backup, given as BackupQueryData plus a raw data
 * key, and declares GetChildrenFileVersionsResultMessage as the reply type. The constructor sets
 * only the query data; the data key arrives only through fromObject.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.restore.BackupQueryData;

@ResponseType(GetChildrenFileVersionsResultMessage.class)
public class GetChildrenFileVersionsMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    static private final long serialVersionUID = -5829856253965384337L;

    private BackupQueryData backupQueryData;
    /**
     * Kept as raw bytes and wrapped in a DataKey only when read.
     */
    private byte[] dataKey;

    public GetChildrenFileVersionsMessage() {

    }

    public GetChildrenFileVersionsMessage(BackupQueryData backupQueryData) {
        this.backupQueryData = backupQueryData;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }

    public DataKey getDataKey() {
        // Each call builds a new DataKey around the stored array; the array is null after the
        // constructor.
        return new DataKey(dataKey);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object object) {
        GetChildrenFileVersionsMessage msg = (GetChildrenFileVersionsMessage) object;
        // The cast throws ClassCastException for any other type; both fields are copied by
        // reference.
        this.backupQueryData = msg.backupQueryData;
        this.dataKey = msg.dataKey;
    }

}
