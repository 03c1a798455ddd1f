/*
 * Reads and partly updates the service's general settings. get serializes the whole config,
 * leaving out the publish, serviceUI, servicePeer, serviceBackup and socialNetwork fields. put
 * parses the body twice: once as a raw JSON object to see which keys were sent, and once into a
 * ServiceConfig. It then validates any location change, copies only the submitted fields onto the
 * live config, and saves it.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpApplicationException;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.ui.UIServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

public class GeneralSettingsRestHandler extends ARestHandler {

    private static final long serialVersionUID = 4109186362256896561L;
    private static final Logger log = LoggerFactory.getLogger(GeneralSettingsRestHandler.class.getName());

    private final Gson gson;

    public GeneralSettingsRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        // The same Gson instance serves both get and put. These fields are therefore neither
        // returned nor read from an update body.
        jsonBuilder.excludeFields("publish", "serviceUI", "servicePeer", "serviceBackup", "socialNetwork");
        this.gson = jsonBuilder.create();
    }

    @Override
    public HttpResponse get(String id, QueryParams queryParams) {
        String json = this.gson.toJson(getConfig());
        return new HttpResponse(json);
    }

    @Override
    public HttpResponse put(String id, BodyParams params) throws HttpHandlerException {
        // We do this to find out which settings were actually submitted by the frontend
        final JsonObject jsonObject = new JsonParser().parse(params.getRawJson()).getAsJsonObject();
        // configUpdate alone cannot tell an absent field from one that was sent. That is why the
        // raw jsonObject, not configUpdate, decides which values get copied.
        ServiceConfig configUpdate = this.gson.fromJson(params.getRawJson(), ServiceConfig.class);
        ServiceConfig config = getConfig();

        // Validation runs before any setting is changed. A failed bind test therefore leaves the
        // live config untouched and unsaved.
        validate(configUpdate, jsonObject);

        // Only modify state for what was passed in.
        if (jsonObject.has("userIdleDelay")) {
            Long newValue = configUpdate.userIdleDelay.getValue();
            config.userIdleDelay.setValue(newValue);
        }

        if (jsonObject.has("systrayOnStartup")) {
            Boolean newValue = configUpdate.systrayOnStartup.getValue();
            config.systrayOnStartup.setValue(newValue);
        }

        if (jsonObject.has("location")) {
            String newValue = configUpdate.location.getValue();
            config.location.setValue(newValue);
        }
        // The config is saved and the history entry is logged even when none of the three keys was
        // in the body.
        app.saveConfig();
        HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");

        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }

    /**
     * A new location is tested only when the service listens for backups and the full address
     * actually differs from the current one. The test starts and immediately stops a UIServer on
     * the new location, and an IOException is reported as LOCATION_BIND_FAILED. If the address is
     * unchanged, no bind is tried.
     */
    private void validate(ServiceConfig newConfig, JsonObject jsonObject) throws HttpHandlerException {
        if (jsonObject.has("location")) {
            final ILocation oldBackupLocation = app.getConfig().getLocation();
            final ILocation newBackupLocation = newConfig.getLocation();
            if (app.getConfig().servicePeer.listenForBackup.getValue() && !oldBackupLocation.getFullAddress().equals(newBackupLocation.getFullAddress())) {
                try {
                    final MessageProvider mp = new MessageProvider();
                    final UIServer server = new UIServer(mp, null, newBackupLocation);
                    server.start();
                    server.stop();
                } catch (IOException e) {
                    String msg = "Unable to change backup listen port " + newBackupLocation + " failed to bind.";
                    log.warn(msg);
                    throw new HttpApplicationException(msg, CPErrors.PreferencesPanel.LOCATION_BIND_FAILED);
                }
            }
        }
    }

}
