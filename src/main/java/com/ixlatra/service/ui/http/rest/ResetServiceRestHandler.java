/*
 * Resets the service to a first-run state when a GET request arrives, after the base authorization
 * check. It deletes a custom marker and a custom properties file under the custom parent folder.
 * It then deauthorizes with a freshly generated computer id, clears the replace-device state and
 * marks the app state as first run. Finally it checks the outcome and throws a RuntimeException if
 * the config version is 0, a positive config date is still set, the identity guid is unchanged, or
 * the model is still authenticated or authorized.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.Computer;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public class ResetServiceRestHandler extends ARestHandler {

	private static final long serialVersionUID = -6026951649912976025L;

	private final static Logger log = LoggerFactory.getLogger(ResetServiceRestHandler.class, "ResetService:: ");

	public ResetServiceRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

	/**
	 * The override only delegates, so GET, the method that performs the reset, is checked like
	 * every other method.
	 */
	@Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        super.checkAuthorized(request);
    }

	/**
	 * Synchronized so that overlapping reset requests on this handler run one after another.
	 */
	@Override
    public synchronized HttpResponse get(String id, QueryParams queryParams) throws HttpHandlerException {
        Stopwatch sw = new Stopwatch();
        log.info("Begin resetting service");

        String customParent = CpsFolders.getCustomParent(CPService.getAppBaseName());
        File customMark = new File(customParent, "~custom");
        // A failed delete is only logged as a warning. The reset carries on with the remaining
        // steps.
        if (customMark.exists()) {
            boolean deleted = FileUtility.deleteAll(customMark);
            if (deleted) {
                log.info("Deleted {}", customMark);
            } else {
                log.warn("Unable to delete {}", customMark);
            }
        }
        File customPropertiesFile = new File(customParent, "conf/custom.properties");
        if (customPropertiesFile.exists()) {
            boolean deleted = FileUtility.deleteAll(customPropertiesFile);
            if (deleted) {
                log.info("Deleted {}", customPropertiesFile);
            } else {
                log.warn("Unable to delete {}", customPropertiesFile);
            }
        }

        // Captured before deauthorizing so the check further down can tell whether a new identity
        // guid was assigned.
        long originalGuid = app.getIdentityInfo().getGuid();

        // A newly generated computer id is passed in, which is what the guid comparison below
        // expects to see changed.
        app.deauthorize(Computer.generateId(), false, null, "Reset service");
        app.getModel().getReplaceDeviceModel().reset();
        app.getModel().getAppState().setLastAuthorizedTime(0);
        app.getModel().getAppState().setFirstRun(true);
        // The full config is logged only when trace logging is enabled.
        if (log.isTraceEnabled()) app.getConfig().log();

        log.info("Validate the reset...");
        // The checks run after every change above has been made, so a failed check throws with the
        // files already deleted and the deauthorization already done.
        if (app.getConfig().getVersion() == 0) {
            log.error("Unable to reset service, version should NOT be 0.");
            throw new RuntimeException("Unable to reset service, version should NOT be 0.");
        }
        Long configDateMs = app.getConfig().configDateMs.getValue();
        // A null or non-positive date passes. For example, 0 is accepted, while any positive
        // millisecond value fails.
        if (configDateMs != null && configDateMs > 0) {
            log.error("Unable to reset service, configDateMs should be null.");
            throw new RuntimeException("Unable to reset service, configDateMs should be null.");
        }
        if (app.getIdentityInfo().getGuid() == originalGuid) {
            log.error("Unable to reset service, the guid didn't change.");
            throw new RuntimeException("Unable to reset service, the guid didn't change.");
        }
        if (app.getModel().isAuthenticated()) {
            log.error("Unable to reset service, still authenticated.");
            throw new RuntimeException("Unable to reset service, still authenticated.");
        }
        if (app.getModel().isAuthorized()) {
            log.error("Unable to reset service, still authorized.");
            throw new RuntimeException("Unable to reset service, still authorized.");
        }

        log.info("Finish reset", sw);
        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }
}
