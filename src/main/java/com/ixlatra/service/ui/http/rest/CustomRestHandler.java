/*
 * Exposes custom properties for reading and writing only while the model is not yet authorized.
 * The base token check is switched off, so get and put guard themselves by refusing any request
 * once the model reports it is authorized. get returns one named property. put stores a value,
 * rereads the custom settings, and saves the config only when that reread reports a change.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.renrilin.utils.LangUtils;

import javax.servlet.http.HttpServletRequest;

public class CustomRestHandler extends ARestHandler {

    private static final long serialVersionUID = 3118157300844079643L;

    public CustomRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        // No token check; get and put refuse requests once authorized.
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws HttpHandlerException {
        if (app.getModel().isAuthorized()) {
            throw new BadRequestException("Unable to get custom settings while authorized, only available prior to authorization.");
        }
        // Only a lookup by a specific id is served. An empty id is rejected instead of returning
        // every property.
        if (LangUtils.hasValue(id)) {
            String customProperty = app.getCustomProperty(id);
            return new HttpResponse(customProperty);
        } else {
            throw new BadRequestException("Unable to get all custom properties. You can only get the value of a given property.");
        }
    }

    @Override
    public HttpResponse put(String key, BodyParams params) throws HttpHandlerException {
        if (app.getModel().isAuthorized()) {
            throw new BadRequestException("Unable to get custom settings while authorized, only available prior to authorization.");
        }
        // The value is read from the body under the same name as the path key: a put for key "foo"
        // expects a body field "foo". A missing key or value leaves every property unchanged and
        // still returns the empty success response.
        String value = params.getStringOptional(key);
        if (LangUtils.hasValue(key) && LangUtils.hasValue(value)) {
            app.setCustomProperty(key, value);
            boolean configChanged = app.readCustom();
            if (configChanged) {
                app.saveConfig();
            }
        }
        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }
}
