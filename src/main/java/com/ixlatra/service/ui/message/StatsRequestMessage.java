/*
 * Message with no fields in the JSON tray group, so its type alone carries the meaning; its remote
 * id is its serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.EmptyMessage;

public class StatsRequestMessage extends EmptyMessage implements IJsonTrayMessage {

    private static final long serialVersionUID = 6031662065251772394L;

    public StatsRequestMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
