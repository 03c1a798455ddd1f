/*
 * JSON message with no fields, so its type carries all its meaning. Its interfaces place it in the
 * tray, service, priority, web-socket-event and no-auth legacy HTTP groups, and its remote id is
 * its serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;

public class ShutdownMessage extends JsonEmptyMessage implements ITrayMessage, IServiceMessage, IPriorityMessage, IWebSocketEventMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 7188441962939627677L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
