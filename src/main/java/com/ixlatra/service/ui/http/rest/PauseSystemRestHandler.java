/*
 * Reads and sets a timed pause of the system, given in whole minutes. get works out the minutes
 * left from the app state's resume time. post parses a requested duration, clamps it, pauses or
 * resumes through the backup controller, and answers with get so the client sees the resulting
 * state. Both directions use PauseSystem, which carries the duration as a string.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import javax.servlet.http.HttpServletRequest;

public class PauseSystemRestHandler extends ARestHandler {

    private static final long serialVersionUID = -6099095741616502886L;
    private static final Logger log = LoggerFactory.getLogger(PauseSystemRestHandler.class);

    private final Gson gson;

    public PauseSystemRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        this.gson = jsonBuilder.create();
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        // Only defers to the base check, so unlike the always-authorized handlers this endpoint
        // keeps the normal authorization.
        super.checkAuthorized(request);
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws HttpHandlerException {
        final long time = app.getModel().getAppState().getResumeSystemTime();
        final long durationInMillis = time - Time.getNowInMillis();
        // Integer division truncates, so 90 seconds left reports 1 minute, and a resume time far
        // enough in the past gives a negative value that max turns into 0.
        final long durationInMinutes = Math.max((durationInMillis / Time.MINUTE), 0); // to make sure the minimum
                                                                                  // is zero

        log.info("GET - resumeDurationInMinutes={}", durationInMinutes);
        String json = gson.toJson(new PauseSystem(durationInMinutes));
        return new HttpResponse(json);
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws HttpHandlerException, JsonParseException {
        final PauseSystem pauseSystem = gson.fromJson(params.getRawJson(), PauseSystem.class);
        try {
            // 0 is resume.
            final long durationInMinutes = Long.parseLong(pauseSystem.resumeDurationInMinutes);
            // A negative request clamps to 0 and so resumes the system; the cap below turns a
            // request of, for example, 2000 minutes into one day.
            long durationInMillis = Math.max(durationInMinutes * Time.MINUTE, 0);
            // Pause for at most one day.
            if (durationInMillis > Time.DAY) {
                durationInMillis = Time.DAY;
            }
            if (durationInMillis != 0) {
                app.getBackupController().pauseSystem(durationInMillis);
            } else {
                app.getBackupController().resumeSystem();
            }
            // Answers with the recomputed remaining time rather than echoing the request, so a
            // capped request reports the capped duration.
            return get(null, null);
        } catch (NumberFormatException e) {
            throw new BadRequestException("Unable to pause system, resumeDurationInMinutes was not a number.");
        }
    }

    private static final class PauseSystem {
        private String resumeDurationInMinutes;

        public PauseSystem(long resumeDurationInMinutes) {
            this.resumeDurationInMinutes = "" + resumeDurationInMinutes;
        }

    }

}
