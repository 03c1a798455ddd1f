package com.ixlatra.service.ui.message;

import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.ui.http.messageHandler.MoveJobRequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.RequestMessageHandler;

/**
 * Asks the service to move a source's archive to a new location; the service answers with a
 * CopyJobResponseMessage.
 */
@ResponseType(CopyJobResponseMessage.class)
@RequestMessageHandler(MoveJobRequestMessageHandler.class)
public class MoveJobRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = 6121713330478711702L;

    private SourceManifestCopyJob job;
    private String newArchiveLocation;

    public MoveJobRequestMessage() {
    }

    public MoveJobRequestMessage(SourceManifestCopyJob job, String newArchiveLocation) {
        this.job = job;
        this.newArchiveLocation = newArchiveLocation;
    }

    public SourceManifestCopyJob getJob() {
        return job;
    }

    public void setJob(SourceManifestCopyJob job) {
        this.job = job;
    }

    public String getNewArchiveLocation() {
        return newArchiveLocation;
    }

    @Override
    public void fromObject(Object o) {
        final MoveJobRequestMessage msg = (MoveJobRequestMessage) o;
        this.job = msg.job;
        this.newArchiveLocation = msg.newArchiveLocation;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
