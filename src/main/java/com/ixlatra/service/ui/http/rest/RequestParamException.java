package com.ixlatra.service.ui.http.rest;

/**
 * Thrown when a request parameter is missing or has the wrong format.
 */
public class RequestParamException extends RuntimeException {

    private static final long serialVersionUID = -2361593207785434912L;

    public RequestParamException(String msg) {
        super(msg);
    }
}
