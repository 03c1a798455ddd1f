package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

/**
 * Asks the service for its alerts; the service answers with an AlertListMessage.
 */
public class AlertRequestMessage extends EmptyMessage implements IServiceMessage {

    private static final long serialVersionUID = -3909454976603045571L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
