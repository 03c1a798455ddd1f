/*
 * Base for WebSocket event messages; toJson serializes the concrete instance with a new
 * RestJsonBuilder on every call.
 */
package com.ixlatra.service.ui.ws.message;

import com.ixlatra.service.util.RestJsonBuilder;

abstract class WebSocketEventMessage implements IWebSocketEventMessage {

    @Override
    public String toJson() {
        return new RestJsonBuilder().create().toJson(this);
    }

}
