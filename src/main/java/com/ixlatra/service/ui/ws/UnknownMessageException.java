/*
 * Exception the WebSocket controller raises when a message names no loadable class or has no
 * handler.
 */
package com.ixlatra.service.ui.ws;

import com.renrilin.exception.DebugException;

public class UnknownMessageException extends DebugException {
    private static final long serialVersionUID = 2889006193765199300L;

    public UnknownMessageException(String message, Object... objects) {
        super(message, objects);
    }
}
