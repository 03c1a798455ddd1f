/*
 * Exposes the shared replace-device state of the service model over REST. GET copies the current
 * flags, selected device guid and screen state into a small response object and returns it as
 * JSON. PUT applies only the fields the body carries to that same model instance and tracks
 * whether anything changed; only then does it save the whole service model and notify the model's
 * observers. Every method except GET goes through the base authorization check.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ReplaceDeviceModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.utils.LangUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import javax.servlet.http.HttpServletRequest;

public class ReplaceDeviceRestHandler extends ARestHandler {

    private static final long serialVersionUID = 4109186362256896561L;

    /**
     * Built with no field exclusions because it only serializes the private response type below,
     * never config objects.
     */
    private final Gson gson = new RestJsonBuilder().create();

    public ReplaceDeviceRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        String method = request.getMethod();
        // The method name is compared ignoring case, so a lowercase "get" is also let through
        // without the base check.
        if (!LangUtils.equalsIgnoreCase("GET", method)) {
            // Only GET requests skip the authorization check
            super.checkAuthorized(request);
        }
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) {
        ReplaceDeviceResponse response = new ReplaceDeviceResponse();

        // The model is read afresh on each request, so the response reflects any PUT that finished
        // before it.
        ReplaceDeviceModel replaceDeviceModel = app.getModel().getReplaceDeviceModel();
        response.available = replaceDeviceModel.isAvailable();
        response.inProgress = replaceDeviceModel.isInProgress();
        // The guid is sent as a string rather than a JSON number, so a guid of 42 appears as "42".
        response.deviceSelectedGuid = String.valueOf(replaceDeviceModel.getDeviceSelectedGuid());
        response.screenState = replaceDeviceModel.getScreenState();

        final String json = gson.toJson(response);
        return new HttpResponse(json);
    }

    @Override
    public HttpResponse put(String id, BodyParams params) throws HttpHandlerException, JsonParseException {
        ServiceModel model = app.getModel();
        ReplaceDeviceModel replaceDeviceModel = model.getReplaceDeviceModel();
        boolean modelChanged = false;
        // A null value leaves its field untouched, so a body such as {"screenState":"x"} changes
        // only the screen state.
        String screenState = params.getStringOptional("screenState");
        Long deviceSelectedGuid = params.getLongOptional("deviceSelectedGuid");
        Boolean available = params.getBooleanOptional("available");
        Boolean inProgress = params.getBooleanOptional("inProgress");

        if (screenState != null) {
            String originalScreenState = replaceDeviceModel.getScreenState();
            // Fields that already hold the supplied value are skipped, so resending current values
            // does not mark the model changed.
            if (!LangUtils.equals(originalScreenState, screenState)) {
                replaceDeviceModel.setScreenState(screenState);
                modelChanged = true;
            }
        }

        if (deviceSelectedGuid != null) {
            Long originalDeviceSelectedGuid = replaceDeviceModel.getDeviceSelectedGuid();
            if (!LangUtils.equals(originalDeviceSelectedGuid, deviceSelectedGuid)) {
                replaceDeviceModel.setDeviceSelectedGuid(deviceSelectedGuid);
                modelChanged = true;
            }
        }

        if (available != null) {
            boolean originalAvailable = replaceDeviceModel.isAvailable();
            if (!LangUtils.equals(originalAvailable, available)) {
                replaceDeviceModel.setAvailable(available);
                modelChanged = true;
            }
        }

        if (inProgress != null) {
            // A true value sets the flag, while false calls reset() instead, which clears the
            // replace-device state as a whole rather than just this flag.
            if (inProgress == true) {
                replaceDeviceModel.setInProgress(inProgress);
            } else {
                // setting inProgress to false resets the replace-device state
                replaceDeviceModel.reset();
            }
            // Unlike the other fields, any supplied inProgress counts as a change, so save and
            // notify always run when it is present, even if the value already matched.
            modelChanged = true;
        }

        // The model is saved before observers are told. Both steps are skipped when no supplied
        // value differed from the model.
        if (modelChanged) {
            model.save();
            replaceDeviceModel.notifyObservers();
        }

        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }

    /**
     * Gson serializes these private fields by reflection, and their names become the JSON keys,
     * matching the parameter names that PUT reads.
     */
    private static final class ReplaceDeviceResponse extends ARestResponse {
        private boolean available;
        private boolean inProgress;
        private String deviceSelectedGuid;
        private String screenState;
    }
}
