/*
 * Checks a token posted in the body and answers with {"valid": true|false}. The result is true
 * only when the authorizer accepts the token and the UI allows auto-login. On success it resets
 * the interaction id and publishes a session start carrying that id and the configured locale.
 * Authorization is skipped, and logBody masks the token so it never reaches the request log.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.renrilin.utils.LangUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import javax.servlet.http.HttpServletRequest;

public class AuthTokenRestHandler extends ARestHandler {

    private static final long serialVersionUID = 4013555925862707901L;
    private static final String TOKEN = "token";

    public AuthTokenRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws HttpHandlerException, JsonParseException {
        final String token = params.getString(TOKEN);

        // Short-circuit: isAllowAutoLogin is only consulted when the token is valid.
        boolean valid = httpAuthorizer.isTokenValid(token) && app.getUI().isAllowAutoLogin();
        final JsonObject jsonResponse = new JsonObject();
        jsonResponse.addProperty("valid", valid);

        if (valid) {
            // The new interaction id is created first so the session-start event carries it.
            String interactionId = httpAuthorizer.resetInteractionId();
            String locale = app.getConfig().serviceUI.getLocale().toString();
            app.getAppEventPublisher().publishSessionStart(interactionId, locale, false);
        }

        return new HttpResponse(jsonResponse.toString());
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        // no auth required
    }

    /**
     * Logs a fixed masked form instead of the real body, so any other fields sent are left out of
     * the log as well.
     */
    @Override
    protected void logBody(StringBuffer logMsg, String json, HttpServletRequest req) {
        if (LangUtils.hasValue(json))
            logMsg.append(", body=").append("{\"").append(TOKEN).append("\" : \"****\"}");
    }

}
