/*
 * Immutable pair of status code and body that AHttpHandler.service writes out; the one-argument
 * constructor uses status 200.
 */
package com.ixlatra.service.ui.http;

public class HttpResponse {

    public final int statusCode;
    public final String body;

    public HttpResponse(String body) {
        this(200, body);
    }

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
