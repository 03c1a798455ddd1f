package com.ixlatra.service.ui.http;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the response for one HTTP request.
 */
public interface IHttpHandler {

    HttpResponse getResponse(HttpServletRequest request) throws HttpHandlerException;
}
