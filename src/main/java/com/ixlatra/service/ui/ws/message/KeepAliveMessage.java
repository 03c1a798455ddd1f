package com.ixlatra.service.ui.ws.message;

public class KeepAliveMessage extends WebSocketEventMessage {
    // No fields. This message is for "keep alive" purposes only.
}
