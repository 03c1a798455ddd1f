package com.ixlatra.service.ui.http;

/**
 * Base of the errors a handler raises while building an HTTP response; AHttpHandler maps each
 * subclass to its status code.
 */
public class HttpHandlerException extends Exception {

    private static final long serialVersionUID = -6183092460412739517L;

    public HttpHandlerException() {
    }

    public HttpHandlerException(String msg) {
        super(msg);
    }

    public HttpHandlerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
