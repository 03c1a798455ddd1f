/*
 * Serves the service-backup section of the config over REST. GET serializes it with a Gson that
 * drops a fixed list of field names. PUT reads the raw body twice: once as a JsonObject to see
 * which keys are present, and once into a separate ServiceBackupConfig to obtain typed values. It
 * then copies the value of each listed key that is present into the live config, saves the config
 * and writes a history entry. Every method except GET goes through the base authorization check.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.RunWindow;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.OsPatternList;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import javax.servlet.http.HttpServletRequest;

public class ServiceBackupConfigRestHandler extends ARestHandler {

	private static final long serialVersionUID = 5562965266865978497L;

	/**
	 * Used in the exclusion list below, and exposed so tests can refer to the same field names.
	 */
	@VisibleForTesting
	protected static final String WAN_NETWORKS = "wanNetworks";

	protected static final String LAN_NETWORKS = "lanNetworks";

	private final Gson gson;

    public ServiceBackupConfigRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);

        // The same Gson serves both GET output and the typed parse of PUT bodies, so the
        // exclusions apply to both.
        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();

        /*
         *  Exclude the Publish fields.
         *  Exclude fields that you don't want to allow through the API.
		 */
        jsonBuilder.excludeFields(new String[] {
    			"publish",
    			"backupFilesLog",
    			"restoreFilesLog",
    			"tcpNoDelay",
    			"warningTwitterEnabled",
    			"warningTwitterAfterMinutes",
    			"severeTwitterEnabled",
    			"severeTwitterAfterMinutes",
    			"backupStatusTwitterEnabled",
    			"backupStatusTwitterFreqInMinutes",
    			"twitterStatusUpdateOptIn",
    			"twitterFollowersOptIn",
    			"hiddenFiles",
    			"backup",
    			WAN_NETWORKS,
    			LAN_NETWORKS });

        // Build our Gson instance.
        this.gson = jsonBuilder.create();
    }

	/**
	 * Only non-GET methods reach the base check. The method name is compared ignoring case.
	 */
	@Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        String method = request.getMethod();
        if (!LangUtils.equalsIgnoreCase("GET", method)) {
            super.checkAuthorized(request);
        }
    }

    /** GET */

    @Override
    public HttpResponse get(String id, QueryParams query) {
        // Serialize the ServiceBackupConfig object directly, keeping the top-level attributes
        final String json = gson.toJson(getConfig().serviceBackup);
        // The JSON omits every excluded name, for example hiddenFiles, backup and the wan and lan
        // network lists.
        return new HttpResponse(json);
    }

    /** PUT */

    @Override
    public HttpResponse put(String id, BodyParams params) throws HttpHandlerException, JsonParseException {
    	// The tree parse is used only to test key presence. getAsJsonObject throws if the body is
    	// not a JSON object, for example an array.
    	final JsonObject jsonObject = new JsonParser().parse(params.getRawJson()).getAsJsonObject();

    	// Deserialize the intermediate object
    	ServiceBackupConfig backupConfigUpdate = gson.fromJson(params.getRawJson(), ServiceBackupConfig.class);

    	// Grab the final object
    	ServiceBackupConfig backupConfig = getConfig().serviceBackup;

    	// Each block copies one field only when its key appears in the body. A body of
    	// {"lowBandwidthRate":5} changes that rate alone, and keys not listed here, including
    	// excluded ones, have no effect.
    	if (jsonObject.has("highBandwidthRate")) {
    		Float newValue = backupConfigUpdate.highBandwidthRate.getValue();
    		backupConfig.highBandwidthRate.setValue(newValue);
    	}

    	if (jsonObject.has("lowBandwidthRate")) {
    		Float newValue = backupConfigUpdate.lowBandwidthRate.getValue();
    		backupConfig.lowBandwidthRate.setValue(newValue);
    	}

    	if (jsonObject.has("lanHighBandwidthRate")) {
    		Float newValue = backupConfigUpdate.lanHighBandwidthRate.getValue();
    		backupConfig.lanHighBandwidthRate.setValue(newValue);
    	}

    	if (jsonObject.has("lanLowBandwidthRate")) {
    		Float newValue = backupConfigUpdate.lanLowBandwidthRate.getValue();
    		backupConfig.lanLowBandwidthRate.setValue(newValue);
    	}

    	// Traffic class values are copied as parsed, with no range check in this handler.
    	if (jsonObject.has("wanTcpTrafficClass")) {
    		Integer newValue = backupConfigUpdate.wanTcpTrafficClass.getValue();
    		backupConfig.wanTcpTrafficClass.setValue(newValue);
    	}

    	if (jsonObject.has("lanTcpTrafficClass")) {
    		Integer newValue = backupConfigUpdate.lanTcpTrafficClass.getValue();
    		backupConfig.lanTcpTrafficClass.setValue(newValue);
    	}

    	if (jsonObject.has("lanTcpTrafficClass")) {
    		Integer newValue = backupConfigUpdate.lanTcpTrafficClass.getValue();
    		backupConfig.lanTcpTrafficClass.setValue(newValue);
    	}

    	// The delivery time is stored as the string that was sent, without parsing it here.
    	if (jsonObject.has("notifyDeliveryTime")) {
    		String newValue = backupConfigUpdate.notifyDeliveryTime.getValue();
    		backupConfig.notifyDeliveryTime.setValue(newValue);
    	}

    	if (jsonObject.has("warningEmailEnabled")) {
    		Boolean newValue = backupConfigUpdate.warningEmailEnabled.getValue();
    		backupConfig.warningEmailEnabled.setValue(newValue);
    	}

    	if (jsonObject.has("minutesUntilWarning")) {
    		Integer newValue = backupConfigUpdate.minutesUntilWarning.getValue();
    		backupConfig.minutesUntilWarning.setValue(newValue);
    	}

    	if (jsonObject.has("severeEmailEnabled")) {
    		Boolean newValue = backupConfigUpdate.severeEmailEnabled.getValue();
    		backupConfig.severeEmailEnabled.setValue(newValue);
    	}

    	if (jsonObject.has("minutesUntilSevere")) {
    		Integer newValue = backupConfigUpdate.minutesUntilSevere.getValue();
    		backupConfig.minutesUntilSevere.setValue(newValue);
    	}

    	if (jsonObject.has("backupStatusEmailEnabled")) {
    		Boolean newValue = backupConfigUpdate.backupStatusEmailEnabled.getValue();
    		backupConfig.backupStatusEmailEnabled.setValue(newValue);
    	}

    	if (jsonObject.has("backupStatusEmailFreqInMinutes")) {
    		Integer newValue = backupConfigUpdate.backupStatusEmailFreqInMinutes.getValue();
    		backupConfig.backupStatusEmailFreqInMinutes.setValue(newValue);
    	}

    	// The run window is replaced as a single object rather than merged field by field.
    	if (jsonObject.has("inboundRunWindow")) {
    		RunWindow newValue = backupConfigUpdate.inboundRunWindow.getValue();
    		backupConfig.inboundRunWindow.setValue(newValue);
    	}

    	if (jsonObject.has("backupStatus")) {
    		String newValue = backupConfigUpdate.backupStatus.getValue();
    		backupConfig.backupStatus.setValue(newValue);
    	}

    	// The pattern list is replaced wholesale, so sending a list drops any patterns not
    	// included in it.
    	if (jsonObject.has("networkInterfacesExcluded")) {
    		OsPatternList newValue = backupConfigUpdate.networkInterfacesExcluded.getValue();
    		backupConfig.networkInterfacesExcluded.setValue(newValue);
    	}

    	if (jsonObject.has("wirelessNetworksExcluded")) {
    		OsPatternList newValue = backupConfigUpdate.wirelessNetworksExcluded.getValue();
    		backupConfig.wirelessNetworksExcluded.setValue(newValue);
    	}

        // Copied as given, with no check here that the value lies within 0 to 100.
        if (jsonObject.has("minimumBatteryPercent")) {
            Integer newValue = backupConfigUpdate.minimumBatteryPercent.getValue();
            backupConfig.minimumBatteryPercent.setValue(newValue);
        }

    	// The config is saved and the history entry written even when no recognised key was
    	// present.
    	app.saveConfig();
		// The history key is built from the UIController simple name followed by ".configSaved".
		HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");

        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }
}
