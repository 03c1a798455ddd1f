/*
 * Serves the service-peer section of the config over REST. GET serializes it with a Gson that
 * skips only "publish". PUT detects which keys the body carries through a tree parse, reads typed
 * values from a separate parsed copy, and copies the authority, listen-for-backup, proxy and PAC
 * file URL settings that appear into the live config. It then saves the config and logs a history
 * entry. This class does not override the authorization check.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.config.ServicePeerConfig;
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

public class ServicePeerConfigRestHandler extends ARestHandler {

	private static final long serialVersionUID = -6976367500881510648L;

	private final Gson gson;

    public ServicePeerConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);

        // The same Gson is used for GET output and for parsing PUT bodies.
        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();

        /*
         *  Exclude the Publish fields.
         *  Exclude fields that we don't want to allow through the API.
		 */
		jsonBuilder.excludeFields(new String[] {
				"publish"
		});

        // Build our Gson instance.
		gson = jsonBuilder.create();
    }

    /** GET */

    @Override
    public HttpResponse get(String id, QueryParams query) throws HttpHandlerException {
    	// Serialize the ServicePeerConfig object directly, keeping the top-level attributes
    	ServicePeerConfig servicePeerConfig = getConfig().servicePeer;
    	String json = gson.toJson(servicePeerConfig);
    	return new HttpResponse(json);
    }

    /** PUT */

    @Override
    public HttpResponse put(String id, BodyParams params) throws HttpHandlerException, JsonParseException {
    	// getAsJsonObject throws if the body is not a JSON object. The tree is used only for the
    	// has() checks below.
    	final JsonObject jsonObject = new JsonParser().parse(params.getRawJson()).getAsJsonObject();

    	// Deserialize the intermediate object
    	ServicePeerConfig servicePeerUpdate = gson.fromJson(params.getRawJson(), ServicePeerConfig.class);

    	// Grab the final object
    	ServicePeerConfig servicePeer = getConfig().servicePeer;

    	// The authority location is replaced as one object, taken from the parsed copy.
    	if (jsonObject.has("authority")) {
    		AuthorityLocation newValue = servicePeerUpdate.authority.getValue();
    		servicePeer.authority.setValue(newValue);
    	}

    	if (jsonObject.has("listenForBackup")) {
    		Boolean newValue = servicePeerUpdate.listenForBackup.getValue();
    		servicePeer.listenForBackup.setValue(newValue);
    	}

    	if (jsonObject.has("useProxy")) {
    		Boolean newValue = servicePeerUpdate.useProxy.getValue();
    		servicePeer.useProxy.setValue(newValue);
    	}

    	// The PAC file URL is stored as sent, without validation in this handler.
    	if (jsonObject.has("remotePACFileUrl")) {
    		String newValue = servicePeerUpdate.remotePACFileUrl.getValue();
    		servicePeer.remotePACFileUrl.setValue(newValue);
    	}

    	// Saving and the history entry happen on every PUT, even one that carries no recognised
    	// key.
    	app.saveConfig();
		HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");

        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }
}
