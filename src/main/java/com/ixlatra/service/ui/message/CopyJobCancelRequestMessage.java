/*
 * Asks the service to cancel the copy job whose id is carried as the long payload.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.LongMessage;

public class CopyJobCancelRequestMessage extends LongMessage implements IServiceMessage {
    static private final long serialVersionUID = -8983470553037623713L;

    public CopyJobCancelRequestMessage() {

    }

    public CopyJobCancelRequestMessage(long jobId) {
        // The job id becomes the message's long value.
        super(jobId);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
