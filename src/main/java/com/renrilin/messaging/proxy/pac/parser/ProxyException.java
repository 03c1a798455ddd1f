package com.renrilin.messaging.proxy.pac.parser;

/**
 * A checked exception thrown when proxy settings cannot be found.
 */
public class ProxyException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProxyException() {
    }

    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProxyException(String message) {
        super(message);
    }

    public ProxyException(Throwable cause) {
        super(cause);
    }
}
