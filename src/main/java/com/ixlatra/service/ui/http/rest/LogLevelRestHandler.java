/*
 * Reads and sets logger levels at runtime without a token check. get reports the current level for
 * the category named by the path id. post sets a level on the root logger when no category is
 * given, or on the named category otherwise, and replies with the level now in force. Both replies
 * are built by LogLevelResponse, which reads the level back from C42LoggerConfig when it is
 * constructed.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;

public class LogLevelRestHandler extends ARestHandler {

    private static final Logger log = LoggerFactory.getLogger(LogLevelRestHandler.class);

    private static final long serialVersionUID = 5984404049738572248L;

    /**
     * Passed to the base constructor as its third argument.
     */
    private static final boolean logResourceAtDebugLevel = false;

    private final Gson gson;

    public LogLevelRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer, logResourceAtDebugLevel);
        this.gson = new RestJsonBuilder().create();
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        // Log levels can be read and changed without authorization.
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) throws HttpHandlerException {
        LogLevelResponse response = new LogLevelResponse(id);
        String jsonResult = this.gson.toJson(response);
        return new HttpResponse(jsonResult);
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws HttpHandlerException, JsonParseException {
        String levelString = params.getString("level");
        String categoryString = params.getStringOptional("category");
        // The level text is trimmed and upper-cased with Locale.ROOT, so " debug" becomes DEBUG
        // whatever the default locale is. Log4j's toLevel falls back to DEBUG for a name it does
        // not recognize.
        Level level = Level.toLevel(levelString.trim().toUpperCase(Locale.ROOT));
        if (categoryString == null) {
            C42LoggerConfig.setRootLevel(level);
            log.info("Updated the root logger level to {}", level);
            // A root-level change is reported under an empty category name.
            LogLevelResponse response = new LogLevelResponse("");
            String jsonResult = this.gson.toJson(response);
            return new HttpResponse(jsonResult);
        }
        // Only the name passed to setLevel is trimmed. The log line and the response use
        // categoryString exactly as received.
        C42LoggerConfig.setLevel(categoryString.trim(), level);
        log.info("Set a new log level for name/level: {}/{}", categoryString, level);
        LogLevelResponse response = new LogLevelResponse(categoryString);
        String jsonResult = this.gson.toJson(response);
        return new HttpResponse(jsonResult);
    }

    private static final class LogLevelResponse extends ARestResponse {
        @SuppressWarnings("unused")
        private String category;
        @SuppressWarnings("unused")
        private String level;

        /**
         * The level is read when the response is built. The reply therefore shows the level
         * C42LoggerConfig reports after any update, not the string that was requested.
         */
        public LogLevelResponse(String category) {
            this.category = category;
            this.level = C42LoggerConfig.getLevel(category).toString();
        }
    }
}
