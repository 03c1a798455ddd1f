/*
 * Base class for the REST endpoints. getResponse checks authorization unless HTTP auth is
 * disabled, takes the resource id from the path info, and dispatches on the HTTP method to get,
 * put, post or delete. The default verb methods throw MethodNotAllowedException, so a subclass
 * overrides only the verbs it supports. Failures to parse parameters or JSON become
 * BadRequestException, and a failed body read becomes a RuntimeException. Each request that gets
 * past authorization is logged as one summary line. Helpers reorder path sets and save config
 * while waiting on sync with the authority.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.ui.http.AHttpHandler;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpApplicationException;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.MethodNotAllowedException;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public abstract class ARestHandler extends AHttpHandler implements IRestHandler {

    private static final long serialVersionUID = -2662453971532290692L;
    private static final Logger log = LoggerFactory.getLogger(ARestHandler.class, "HTTP:: ");

    /**
     * When true, the per-request summary line is logged at debug level instead of info.
     */
    private final boolean logResourceAtDebugLevel;

    public ARestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        this(app, httpAuthorizer, false);
    }

    public ARestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer, boolean logLevel) {
        super(app, httpAuthorizer);
        this.logResourceAtDebugLevel = logLevel;
    }

    protected ServiceConfig getConfig() {
        return app.getConfig();
    }

    /**
     * Re-order the paths in the pathset so that selected paths come before unselected paths.
     */
    protected PathSet repairPathSet(PathSet pathSet) {
        // Builds a new set in two passes over getAllPaths: selected paths are added first, then
        // unselected ones, each pass in iteration order; e.g. [a, b(selected), c] is added as b,
        // a, c.
        PathSet newPathSet = new PathSet();
        Collection<Path> allPaths = pathSet.getAllPaths();
        for (Path path : allPaths) {
            if (path.isSelected()) {
                newPathSet.addPath(path);
            }
        }
        for (Path path : allPaths) {
            if (!path.isSelected()) {
                newPathSet.addPath(path);
            }
        }
        return newPathSet;
    }

    /**
     * Rejects GET by default; subclasses override this to serve the resource.
     */
    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws HttpHandlerException {
        throw new MethodNotAllowedException("GET");
    }

    @Override
    public HttpResponse put(String id, BodyParams params) throws HttpHandlerException, JsonParseException {
        throw new MethodNotAllowedException("PUT");
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws HttpHandlerException, JsonParseException {
        throw new MethodNotAllowedException("POST");
    }

    @Override
    public HttpResponse delete(String id, Map<String, String[]> queryMap) throws HttpHandlerException {
        throw new MethodNotAllowedException("DELETE");
    }

    @Override
    public HttpResponse getResponse(HttpServletRequest req) throws HttpHandlerException {
        log.debug("BEGIN handling REST request... {}", req.getRequestURI());
        // Built up across the branches so the finally block can log what is known even when a
        // handler throws.
        final StringBuffer logMsg = new StringBuffer();
        try {
            if (!isHttpAuthDisabled()) {
                checkAuthorized(req);
            }

            final String method = req.getMethod();

            final String pathInfo = req.getPathInfo();
            // Drops the leading slash, so "/abc" gives id "abc"; with no extra path the id is
            // null.
            final String id = (pathInfo != null) ? pathInfo.substring(1) : null;

            logMsg.append("UserActionRequest: ").append(getClass().getSimpleName()).append(" [ ").append(method);

            if (LangUtils.hasValue(id)) {
                logMsg.append(", id=").append(id);
            }
            if (!req.getParameterMap().isEmpty()) {
                logMsg.append(", params=").append(req.getParameterMap());
            }
            if (method.equalsIgnoreCase("GET")) {
                return get(id, new QueryParams(req.getParameterMap()));
            } else if (method.equalsIgnoreCase("PUT")) {
                // PUT and POST read the whole body into a string before logging and parsing; GET
                // and DELETE never read the body.
                final String json = convertStreamToString(req.getInputStream());
                logBody(logMsg, json, req);
                return put(id, new BodyParams(json));
            } else if (method.equalsIgnoreCase("POST")) {
                final String json = convertStreamToString(req.getInputStream());
                logBody(logMsg, json, req);
                return post(new BodyParams(json), req);
            } else if (method.equalsIgnoreCase("DELETE")) {
                return delete(id, req.getParameterMap());
            } else {
                // Not matched by the catch clauses below, so it propagates unchanged, after the
                // finally block logs.
                throw new RuntimeException("Unknown HTTP METHOD.");
            }
        } catch (RequestParamException qe) {
            throw new BadRequestException("Failed to parse get/post request parameters", qe);
        } catch (JsonParseException jsone) {
            throw new BadRequestException("Unable to parse JSON request", jsone);
        } catch (IOException e) {
            throw new RuntimeException("Unable to read request body", e);
        } finally {
            // Closed in finally so the logged line is complete on both success and exception.
            logMsg.append(" ]");
            if (logResourceAtDebugLevel) {
                log.debug(logMsg.toString());
            } else {
                log.info(logMsg.toString());
            }
        }
    }

    /**
     * Hook that subclasses override to mask sensitive bodies; an empty or null body adds nothing
     * to the log line.
     */
    protected void logBody(StringBuffer logMsg, String json, HttpServletRequest req) {
        if (LangUtils.hasValue(json))
            logMsg.append(", body=").append(json);
    }

    /**
     * Saves config and waits for sync with the authority. A timeout throws with TIMED_OUT, a
     * disconnect is treated as success, and any other failure throws with the result's first
     * error, or SYSTEM when that error is null.
     */
    protected void saveConfigAndBlock() throws HttpApplicationException {
        ConfigUpdater.Result result = app.saveConfig(60000L);

        if (result.isTimeout()) {
            final String msg = "Unable to update config, timed out waiting for config sync with authority.";
            log.warn(msg);
            throw new HttpApplicationException(msg, CPErrors.Global.TIMED_OUT);
        } else if (result.isDisconnect()) {
            log.info("Received disconnect while updating config. Assuming success");
        } else if (!result.isSuccess()) {
            // Only the first reported error is passed to the client.
            Enum<?> error = (Enum<?>) result.getErrors().iterator().next();
            if (error == null) {
                error = CPErrors.Global.SYSTEM;
            }
            final String msg = "Unable to update config, failed to sync config with authority.";
            log.warn(msg);
            throw new HttpApplicationException(msg, error);
        }
    }
}
