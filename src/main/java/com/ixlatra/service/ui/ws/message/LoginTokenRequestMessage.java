package com.ixlatra.service.ui.ws.message;

/**
 * Authenticates a web socket session with an HTTP auth token.
 */
public class LoginTokenRequestMessage extends WebSocketEventMessage {

    private String token;

    public String getToken() {
        return token;
    }
}
