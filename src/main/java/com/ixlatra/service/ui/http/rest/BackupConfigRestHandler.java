/*
 * GET returns the backup config as JSON, configured to exclude the publish and backupPaths fields.
 * PUT is a partial update: each of four settings changes only when its key appears in the body.
 * The live config is changed in place, saved, and a history event is logged, with an empty success
 * response returned.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.config.BackupConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class BackupConfigRestHandler extends ARestHandler {

    private static final long serialVersionUID = -634899961081724522L;

    private final Gson gson;

    public BackupConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);

        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        // Passed to the builder for this handler's Gson, which serves both GET serialization and
        // PUT parsing.
        jsonBuilder.excludeFields("publish", "backupPaths");
        this.gson = jsonBuilder.create();
    }

    @Override
    public HttpResponse get(String id, QueryParams query) throws HttpHandlerException {
        final BackupConfig backupConfig = getConfig().serviceBackup.backup;
        final String json = gson.toJson(backupConfig);
        return new HttpResponse(json);
    }

    @Override
    public HttpResponse put(String id, BodyParams params) throws HttpHandlerException, JsonParseException {

        // The body is parsed twice: the raw object tells which keys were sent, the typed object
        // supplies their values, so omitted keys leave the live setting untouched.
        final JsonObject jsonObject = new JsonParser().parse(params.getRawJson()).getAsJsonObject();
        final BackupConfig backupConfigUpdate = gson.fromJson(params.getRawJson(), BackupConfig.class);
        // Updates below mutate this live config object directly before it is saved.
        final BackupConfig backupConfig = getConfig().serviceBackup.backup;

        // maintenance
        if (jsonObject.has("maintenanceInterval")) {
            // E.g. a body of {"idleThrottleRate": 5} changes only idleThrottleRate; this branch is
            // skipped.
            final Long newValue = backupConfigUpdate.maintenanceInterval.getValue();
            backupConfig.maintenanceInterval.setValue(newValue);
        }
        // verify
        if (jsonObject.has("verifyBlocksInterval")) {
            final Long newValue = backupConfigUpdate.verifyBlocksInterval.getValue();
            backupConfig.verifyBlocksInterval.setValue(newValue);
        }
        // throttle idle
        if (jsonObject.has("idleThrottleRate")) {
            final Integer newValue = backupConfigUpdate.idleThrottleRate.getValue();
            backupConfig.idleThrottleRate.setValue(newValue);
        }
        // throttle active
        if (jsonObject.has("activeThrottleRate")) {
            final Integer newValue = backupConfigUpdate.activeThrottleRate.getValue();
            backupConfig.activeThrottleRate.setValue(newValue);
        }

        // Unlike saveConfigAndBlock, this does not check a sync result before reporting success.
        app.saveConfig();
        HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");
        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }
}
