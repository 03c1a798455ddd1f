/*
 * HTTP request that submits one RestoreJob. The annotations name AddRestoreResponseMessage as its
 * response and AddRestoreRequestMessageHandler as its handler. The source and target ids are read
 * from the job, so both getters need a job set through the constructor or fromObject.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.ui.http.messageHandler.AddRestoreRequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.RequestMessageHandler;
import com.renrilin.backup.restore.RestoreJob;

@ResponseType(AddRestoreResponseMessage.class)
@RequestMessageHandler(AddRestoreRequestMessageHandler.class)
public class AddRestoreMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = -2664153123351102961L;

    private RestoreJob job;

    public AddRestoreMessage() {
        super();
    }

    public AddRestoreMessage(RestoreJob job) {
        super();
        this.job = job;
    }

    public long getTargetId() {
        return this.job.getTargetId();
    }

    public long getSourceId() {
        return this.job.getSourceId();
    }

    public boolean isTarget() {
        // Fixed at true for every instance, whatever the job holds.
        return true;
    }

    public RestoreJob getJob() {
        return this.job;
    }

    @Override
    public long getRemoteId() {
        return -2664153123351102961L;
    }

    @Override
    public void fromObject(Object o) {
        AddRestoreMessage msg = (AddRestoreMessage) o;
        this.job = msg.job;
    }
}
