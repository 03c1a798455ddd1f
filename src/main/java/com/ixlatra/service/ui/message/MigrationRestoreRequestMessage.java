package com.ixlatra.service.ui.message;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks the service to restore a migration file version from a destination and import it; the
 * service answers with a MigrationRestoreResponseMessage.
 */
public class MigrationRestoreRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 3569174962001937254L;

    private FileVersion fileVersion;
    private Long destGuid;
    private DataKey dataKey;
    private Long newGuid;

    public MigrationRestoreRequestMessage() {
    }

    public MigrationRestoreRequestMessage(FileVersion fileVersion, Long destGuid, DataKey dataKey, Long newGuid) {
        this.fileVersion = fileVersion;
        this.destGuid = destGuid;
        this.dataKey = dataKey;
        this.newGuid = newGuid;
    }

    public FileVersion getFileVersion() {
        return fileVersion;
    }

    public Long getDestGuid() {
        return destGuid;
    }

    public DataKey getDataKey() {
        return dataKey;
    }

    public Long getNewGuid() {
        return newGuid;
    }

    @Override
    public void fromObject(Object o) {
        final MigrationRestoreRequestMessage msg = (MigrationRestoreRequestMessage) o;
        this.fileVersion = msg.fileVersion;
        this.destGuid = msg.destGuid;
        this.dataKey = msg.dataKey;
        this.newGuid = msg.newGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Leaves out the data key.
     */
    @Override
    public String toString() {
        return super.toString() + "fileVersion=" + fileVersion + ", destGuid=" + destGuid + ", newGuid=" + newGuid;
    }
}
