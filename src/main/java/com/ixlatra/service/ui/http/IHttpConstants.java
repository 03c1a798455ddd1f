package com.ixlatra.service.ui.http;

/**
 * Values shared by the HTTP handlers.
 */
public interface IHttpConstants {

    /**
     * Answer of a handler that succeeded and has nothing to return.
     */
    HttpResponse SUCCESS_EMPTY_RESPONSE = new HttpResponse(200, null);

    /**
     * Errors put in the JSON body of a failed HTTP request.
     */
    enum Error {
        BAD_REQUEST, UNAUTHORIZED, METHOD_NOT_ALLOWED, INTERNAL_SERVER_ERROR
    }
}
