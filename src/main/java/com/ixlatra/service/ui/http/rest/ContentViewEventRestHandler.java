/*
 * Records a content-view event from the UI. post reads a content name and a render time from the
 * body, adds the interaction id held by the token authorizer, and passes all three to the app's
 * event publisher. The response always reports acceptance, because any failure while reading or
 * publishing is only logged.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import javax.servlet.http.HttpServletRequest;

public class ContentViewEventRestHandler extends ARestHandler {

    private static final long serialVersionUID = 862213896560922195L;
    private static final Logger log = LoggerFactory.getLogger(ContentViewEventRestHandler.class);

    public ContentViewEventRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws HttpHandlerException, JsonParseException {
        // If a field is missing or malformed, or publishing fails, the exception is caught here.
        // The caller still gets the accepted reply, and the failure appears only as a warning in
        // the log, together with the params.
        try {
            String contentName = params.getString("contentName");
            long renderTimeMs = params.getLong("renderTimeMs");
            String interactionId = httpAuthorizer.getInteractionId();
            app.getAppEventPublisher().publishContentView(interactionId, contentName, renderTimeMs);
        } catch (Exception e) {
            log.warn("Unable to parse content view event", e, params);
        }
        JsonObject jsonResponse = new JsonObject();
        jsonResponse.addProperty("Accepted", true); 
        return new HttpResponse(jsonResponse.toString());
    }

}
