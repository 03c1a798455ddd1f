/*
 * Reports the active bandwidth rate service type and the backup send rate limit as JSON on GET. No
 * authorization check is made, and the base handler gets the debug-level logging flag. Responses
 * are built with a plain Gson rather than the shared RestJsonBuilder.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.renrilin.bandwidth.BandwidthDatarateServiceManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.servlet.http.HttpServletRequest;

public class NetworkStateRestHandler extends ARestHandler {

    private static final long serialVersionUID = 5984404049738572248L;
    private static final boolean logResourceAtDebugLevel = true;

    private final Gson gson;

    public NetworkStateRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer, logResourceAtDebugLevel);
        this.gson = new GsonBuilder().create();
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        // Always authorized.
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws HttpHandlerException {
        BandwidthDatarateServiceManager dtrService = app.getBandwidthRateService();

        NetworkStateResponse response = new NetworkStateResponse();

        response.dtr = new DataTransferRate();
        response.dtr.serviceType = dtrService.getActiveBandwidthRateServiceType().toString();
        // Multiplying by 8 converts the stored limit to bits, so a limit of 125 is reported as
        // 1000; the 8L literal makes the product a long.
        response.dtr.sendRateKilobitsPerSecond = app.getBackupController().getSendRateLimit() * 8L;

        return new HttpResponse(gson.toJson(response));
    }

    private static class DataTransferRate {
        String serviceType = null;
        /**
         * Placeholder values only; get overwrites both fields before serializing.
         */
        long sendRateKilobitsPerSecond = -1;
    }

    private static class NetworkStateResponse {
        public DataTransferRate dtr = null;
    }
}
