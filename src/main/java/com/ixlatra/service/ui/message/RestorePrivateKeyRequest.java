/*
 * Request that names the source guids whose private keys are to be restored; callers add the guids
 * one at a time, and the paired response is RestorePrivateKeyResponse.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

import java.util.ArrayList;
import java.util.List;

@ResponseType(RestorePrivateKeyResponse.class)
public class RestorePrivateKeyRequest extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = 9159894966017238038L;
    private List<Long> sourceGuids;

    public RestorePrivateKeyRequest() {
        super();
        sourceGuids = new ArrayList<Long>();
    }

    public void addSource(long guid) {
        sourceGuids.add(guid);
    }

    public List<Long> getSourceGuids() {
        return sourceGuids;
    }

    @Override
    public void fromObject(Object o) {
        final RestorePrivateKeyRequest msg = (RestorePrivateKeyRequest) o;
        // Only the list reference is taken, so both messages share one list and a later addSource
        // on either of them shows up in both.
        this.sourceGuids = msg.sourceGuids;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
