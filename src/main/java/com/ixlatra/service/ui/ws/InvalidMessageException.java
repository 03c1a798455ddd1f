/*
 * Exception the WebSocket controller raises when incoming text is not JSON of the expected
 * single-entry shape.
 */
package com.ixlatra.service.ui.ws;

import com.renrilin.exception.DebugException;

class InvalidMessageException extends DebugException {
    private static final long serialVersionUID = 4091118596269258706L;

    public InvalidMessageException(String message, Object... objects) {
        super(message, objects);
    }
}
