/*
 * Request for the list of restore jobs; it is built on JsonEmptyMessage, so it has no body, and it
 * expects a RestoreJobsResponseMessage in reply.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(RestoreJobsResponseMessage.class)
public class RestoreJobsRequestMessage extends JsonEmptyMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = 8406237310281063578L;

    public RestoreJobsRequestMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
