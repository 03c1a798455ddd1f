package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown by a Control to stop the work that checks it; an IOException, so it passes through I/O
 * code.
 */
public class ControlException extends IOException {

    private static final long serialVersionUID = 7497036212658349426L;

    public ControlException() {
    }

    public ControlException(String message) {
        super(message);
    }
}
