/*
 * Request for migration status with no fields, answered with GetMigrationStatusResponseMessage;
 * fromObject has nothing to copy and does nothing.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(GetMigrationStatusResponseMessage.class)
public class GetMigrationStatusRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = 5308467970145781419L;

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
