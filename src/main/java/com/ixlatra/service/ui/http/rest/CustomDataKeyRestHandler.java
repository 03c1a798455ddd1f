/*
 * Checks whether a custom data key entered by the user matches the checksum that the backup
 * controller holds for a device. post first requires the model's security key type to be
 * CustomKey, then looks up the checksum by device guid. It runs the comparison through the login
 * monitor under its own attempt category, so repeated wrong keys can block further checks. The
 * reply carries only a valid flag, and logBody masks the request body so the key is not written to
 * request logs.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.MD5Value;
import com.renrilin.security.ILoginMonitor;
import com.renrilin.security.LoginAttemptMonitor;
import com.renrilin.utils.LangUtils;
import com.google.gson.Gson;

import javax.servlet.http.HttpServletRequest;

public class CustomDataKeyRestHandler extends ARestHandler {

    private static final long serialVersionUID = 7536108562943017003L;

    private final Gson gson;

    static final String DATA_KEY = "dataKey";
    static final String DEVICE_GUID = "deviceGuid";
    private static final String LOGIN_MONITOR_CUSTOM_DATA_KEY = "CUSTOM_DATA_KEY";

    private final ILoginMonitor loginMonitor;

    /**
     * Attempt callback for the login monitor. login builds a DataKey from the submitted string and
     * compares that key's checksum with the stored one, returning true only when they are equal.
     */
    private static class CheckDataKeyLoginAttempt implements LoginAttemptMonitor.ILoginAttempt {

        private final String key;
        private final MD5Value checksum;

        public CheckDataKeyLoginAttempt(String key, MD5Value checksum) {
            this.key = key;
            this.checksum = checksum;
        }

        @Override
        public boolean login() {
            DataKey dataKey = new DataKey(key);
            MD5Value inputChecksum = dataKey.getChecksum();
            return inputChecksum.equals(checksum);
        }
    }

    public CustomDataKeyRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer, ILoginMonitor loginMonitor) {
        super(app, httpAuthorizer);
        this.loginMonitor = loginMonitor;
        this.gson = new RestJsonBuilder().create();
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws HttpHandlerException {
        ServiceModel model = app.getModel();
        SecurityKeyType type = model.getSecurityKeyType();
        if (!SecurityKeyType.CustomKey.equals(type)) {
            throw new BadRequestException(CPErrors.CustomDataKeyValidation.INVALID_KEY_TYPE);
        }

        long guid = params.getLong(DEVICE_GUID);
        String key = params.getString(DATA_KEY);

        BackupController bc = app.getBackupController();
        MD5Value checksum = bc.findPrivateKeyChecksum(guid);
        // A missing checksum is checked before an empty key. A device with no stored checksum
        // therefore gets NO_DATA_KEY_CHECKSUM_FOUND even when the submitted key is blank.
        if (checksum == null) {
            throw new BadRequestException(CPErrors.CustomDataKeyValidation.NO_DATA_KEY_CHECKSUM_FOUND);
        }
        if (!LangUtils.hasValue(key)) {
            throw new BadRequestException(CPErrors.CustomDataKeyValidation.INVALID_DATA_KEY);
        }

        // Attempts are tracked under the CUSTOM_DATA_KEY category and the current user's id. Once
        // the monitor returns LOGIN_DISABLED, the request fails with TOO_MANY_ATTEMPTS instead of
        // answering valid=false.
        LoginAttemptMonitor.LoginAttemptResult result = this.loginMonitor.attemptLogin(LOGIN_MONITOR_CUSTOM_DATA_KEY, app.getMyUser().getUserId(), new CheckDataKeyLoginAttempt(key, checksum));
        if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_DISABLED) {
            throw new BadRequestException(CPErrors.Login.TOO_MANY_ATTEMPTS);
        }

        CustomDataKeyResponse response = new CustomDataKeyResponse();
        // valid is true for every result except LOGIN_FAILED. LOGIN_DISABLED never reaches this
        // line, because it was thrown above.
        response.valid = (result != LoginAttemptMonitor.LoginAttemptResult.LOGIN_FAILED);

        String json = this.gson.toJson(response, CustomDataKeyResponse.class);
        return new HttpResponse(json);
    }

    @Override
    protected void logBody(StringBuffer logMsg, String json, HttpServletRequest req) {
        if (LangUtils.hasValue(json)) {
            logMsg.append(", body=").append("{\"").append(DATA_KEY).append("\" : \"****\"}");
        }
    }

    static final class CustomDataKeyResponse {
        boolean valid;
    }
}
