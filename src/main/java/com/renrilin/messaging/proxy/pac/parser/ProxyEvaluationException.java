package com.renrilin.messaging.proxy.pac.parser;

/**
 * A checked exception thrown when there is a problem evaluating a PAC JavaScript
 * file.
 */
public class ProxyEvaluationException extends ProxyException {
    private static final long serialVersionUID = 1L;

    public ProxyEvaluationException() {
    }

    public ProxyEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProxyEvaluationException(String message) {
        super(message);
    }

    public ProxyEvaluationException(Throwable cause) {
        super(cause);
    }
}
