/*
 * Serves the application status as JSON on GET to any caller, with no authorization check; every
 * other verb keeps the base-class rejection.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.google.gson.Gson;

import javax.servlet.http.HttpServletRequest;

public class ApplicationStatusRestHandler extends ARestHandler {

    private static final long serialVersionUID = 4781629108678014238L;

    private final Gson gson = new RestJsonBuilder().create();

    public ApplicationStatusRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    /**
     * Overriding with an empty body lets unauthenticated callers through even when HTTP auth is
     * enabled.
     */
    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        // no auth required
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws HttpHandlerException {
        // The status message is built fresh on each request and serialized with the REST Gson
        // settings.
        ApplicationStatusMessage response = app.getUI().buildApplicationStatusMessage();
        final String jsonResponse = gson.toJson(response);
        return new HttpResponse(jsonResponse);
    }

}
