package com.renrilin.core;

import com.renrilin.exception.DebugException;

/**
 * Checked base exception of the core layer.
 */
public class CoreException extends DebugException {

    private static final long serialVersionUID = -3317436542710936812L;

    public CoreException(Throwable t) {
        super(t);
    }

    public CoreException(String msg, Object... params) {
        super(msg, params);
    }
}
