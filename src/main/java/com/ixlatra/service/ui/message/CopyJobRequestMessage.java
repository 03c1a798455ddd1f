/*
 * Requests a copy job, named either by job id or by a source and target guid pair. Each setter
 * clears the other form, so only one is set at a time.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class CopyJobRequestMessage extends RequestMessage implements IServiceMessage {

    static private final long serialVersionUID = 3816324463961265348L;

    private Long jobId;

    private Long sourceGuid;
    private Long targetGuid;

    @Override
    public void fromObject(Object object) {
        // All three fields are copied, including the nulls of whichever form was not used.
        CopyJobRequestMessage msg = (CopyJobRequestMessage) object;
        this.jobId = msg.jobId;
        this.sourceGuid = msg.sourceGuid;
        this.targetGuid = msg.targetGuid;

    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        // Choosing a job id clears the source and target guids.
        this.jobId = jobId;
        this.sourceGuid = null;
        this.targetGuid = null;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public Long getSourceGuid() {
        return sourceGuid;
    }

    public Long getTargetGuid() {
        return targetGuid;
    }

    public void setSource(long sourceGuid, long targetGuid) {
        // Choosing a source and target clears the job id, so getJobId returns null afterwards.
        this.jobId = null;
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

}
