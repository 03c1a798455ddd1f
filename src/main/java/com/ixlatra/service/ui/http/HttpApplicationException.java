/*
 * Exception carrying an application error enum, which AHttpHandler.service adds to the JSON error
 * body and answers with status 500.
 */
package com.ixlatra.service.ui.http;

public class HttpApplicationException extends HttpHandlerException {

    private static final long serialVersionUID = -933021328657359965L;
    private Enum error;

    public HttpApplicationException(String msg, Enum error) {
        super(msg);
        this.error = error;
    }

    public Enum getError() {
        return error;
    }

}
