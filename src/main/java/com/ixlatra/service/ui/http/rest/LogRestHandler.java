/*
 * Logs a message posted by a client at info level and replies with an empty success response. The
 * body is parsed as a JSON object and its 'message' string is logged. When that field is absent or
 * the JSON is malformed, the raw body text is logged instead. Authorization is skipped, and the
 * base handler receives the debug-level flag.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import javax.servlet.http.HttpServletRequest;

public class LogRestHandler extends ARestHandler {

    private static final Logger log = LoggerFactory.getLogger(LogRestHandler.class, "TEST:: ");

    private static final long serialVersionUID = 5984404049738572248L;
    /**
     * Handed to the base handler constructor as its debug-level logging flag.
     */
    private static final boolean logResourceAtDebugLevel = true;

    public LogRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer, logResourceAtDebugLevel);
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        // Always authorized.
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws HttpHandlerException, JsonParseException {

        // Starts empty; every path below either assigns it or throws before the log call.
        String message = "";

        try {
            JsonObject jsonObj = new JsonParser().parse(params.getRawJson()).getAsJsonObject();
            JsonElement messageElement = jsonObj.get("message");
            if (messageElement == null) {
                log.warn("Attempt to POST log via JSON but is missing 'message' element. Logging anyway. JSON={}", params);
                // Throwing the same exception type as a parse failure sends a missing field into
                // the catch below, so the raw body is still logged.
                throw new JsonSyntaxException("Missing 'message' in JSON.");
            }
            message = messageElement.getAsString();
        } catch (JsonSyntaxException e) {
            // Not usable JSON, log the raw body instead.
            message = params.getRawJson();
        }
        log.info(message);

        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }

}
