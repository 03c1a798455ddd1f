/*
 * Reply holding the FileContents found for a BackupQueryData, sent over HTTP or as a web-socket
 * event.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

public class GetFileContentsResultMessage extends ABackupQueryMessage implements IHttpMessage, IWebSocketEventMessage {

    static final long serialVersionUID = -3772710868247783721L;

    private FileContents contents;

    public GetFileContentsResultMessage() {
    }

    public GetFileContentsResultMessage(BackupQueryData backupQueryData, FileContents contents) {
        super(backupQueryData);
        this.contents = contents;
    }

    public FileContents getFileContents() {
        return contents;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // The superclass copies its own state first, then only the contents reference is taken
        // from o, and this cast throws ClassCastException for any other type.
        GetFileContentsResultMessage msg = (GetFileContentsResultMessage) o;
        contents = msg.contents;
    }

    @Override
    public String toJson() {
        // The query data is left out, so the JSON carries the contents and other fields but not
        // backupQueryData.
        return new RestJsonBuilder().excludeFields("backupQueryData").create().toJson(this);
    }
}
