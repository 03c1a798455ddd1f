/*
 * Service message with no body or fields, whose only content is the remote id returned from its
 * serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class LoggedInMessage extends EmptyMessage implements IServiceMessage {

    private static final long serialVersionUID = -6860925397022423331L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
