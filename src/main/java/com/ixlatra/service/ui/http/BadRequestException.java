package com.ixlatra.service.ui.http;

/**
 * Thrown for a request the handler cannot use; AHttpHandler answers it with status 400 and the
 * error value.
 */
public class BadRequestException extends HttpHandlerException {

    private static final long serialVersionUID = 4026791315337620215L;

    private final Enum error;

    public BadRequestException(String msg) {
        super(msg);
        this.error = IHttpConstants.Error.BAD_REQUEST;
    }

    public BadRequestException(String msg, Throwable cause) {
        super(msg, cause);
        this.error = IHttpConstants.Error.BAD_REQUEST;
    }

    public BadRequestException(Enum error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public Enum getError() {
        return error;
    }
}
