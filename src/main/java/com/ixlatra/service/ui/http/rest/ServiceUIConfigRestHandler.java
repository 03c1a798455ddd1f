package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.util.RestJsonBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class ServiceUIConfigRestHandler extends ARestHandler {

	private static final long serialVersionUID = 120925220629553697L;

	private final Gson gson;

    public ServiceUIConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);

        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();

        /*
         * Exclude the Publish fields.
         * Exclude fields that you don't want to allow through the API.
		 */
		jsonBuilder.excludeFields(new String[] {
				"publish",
				"autoLoginPasswordHash",
				"serviceHost", // Service connect settings
				"servicePort"  // Service connect settings
		});

        // Build our Gson instance.
		gson = jsonBuilder.create();
    }

    /** GET */

    @Override
    public HttpResponse get(String id, QueryParams queryParams) {
    	// Serialize the ServiceUIConfig object directly, keeping the top-level attributes
        final ServiceUIConfig uiConfig = getConfig().serviceUI;
        final String json = gson.toJson(uiConfig);
        return new HttpResponse(json);
    }

    /** PUT */

    @Override
    public HttpResponse put(String id, BodyParams params) throws HttpHandlerException, JsonParseException {
    	final JsonObject jsonObject = new JsonParser().parse(params.getRawJson()).getAsJsonObject();

    	// Deserialize the intermediate object
    	ServiceUIConfig serviceUIConfigUpdate = gson.fromJson(params.getRawJson(), ServiceUIConfig.class);

    	// Grab the final object
    	ServiceUIConfig serviceUIConfig = getConfig().serviceUI;

    	if (jsonObject.has("connectCheck")) {
    		Long newValue = serviceUIConfigUpdate.connectCheck.getValue();
    		serviceUIConfig.connectCheck.setValue(newValue);
    	}

    	if (jsonObject.has("showFullFilePath")) {
    		Boolean newValue = serviceUIConfigUpdate.showFullFilePath.getValue();
    		serviceUIConfig.showFullFilePath.setValue(newValue);
    	}

		/*
		 * Enabling autoLogin stores the identity's offline password hash;
		 * disabling it clears the stored hash.
		 */
		if (jsonObject.has("autoLogin")) {
			boolean autoLogin = serviceUIConfigUpdate.autoLogin.getValue();
			serviceUIConfig.autoLogin.setValue(autoLogin);
			if (autoLogin) {
				final String passwordHashv1_1 = app.getIdentityInfo().getOfflinePasswordHash();
				serviceUIConfig.autoLoginPasswordHash.setValue(passwordHashv1_1);
            } else {
                // force wipe of existing hashed password when set to false
                serviceUIConfig.autoLoginPasswordHash.setValue(null);
            }
		}
    	if (jsonObject.has("locale")) {
    		String newValue = serviceUIConfigUpdate.locale.getValue();
    		serviceUIConfig.locale.setValue(newValue);
    	}

    	app.saveConfig();
		HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");

        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }
}
