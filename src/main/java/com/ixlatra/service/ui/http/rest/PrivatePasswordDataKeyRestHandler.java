/*
 * Unlocks a device's private-password data key: given a device guid and the private password, it
 * returns the encoded data key as JSON. post checks, in order, that the guid is known, that key
 * info exists, that its key type is PrivatePassword and that a secure data key is present. Each
 * failure becomes a distinct BadRequestException. The password is then tried through the injected
 * login monitor, which can refuse with too many attempts, and only a successful attempt yields the
 * key. logBody replaces the logged request body so that it shows a masked password.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.InvalidSourceGuidException;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.ixlatra.service.ui.SecureKeyLoginAttempt;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.security.ILoginMonitor;
import com.renrilin.security.LoginAttemptMonitor;
import com.renrilin.utils.LangUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import javax.servlet.http.HttpServletRequest;

public class PrivatePasswordDataKeyRestHandler extends ARestHandler {
    private static final long serialVersionUID = 7536108562943017003L;

    static final String DEVICE_GUID_PARAM = "deviceGuid";
    static final String PRIVATE_PASSWORD_PARAM = "privatePassword";

    private final ILoginMonitor loginMonitor;
    private final Gson gson;

    public PrivatePasswordDataKeyRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer, ILoginMonitor loginMonitor) {
        super(app, httpAuthorizer);
        this.loginMonitor = loginMonitor;
        this.gson = new RestJsonBuilder().create();
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws HttpHandlerException, JsonParseException {
        long guid = params.getLong(DEVICE_GUID_PARAM);
        String privatePassword = params.getString(PRIVATE_PASSWORD_PARAM);

        BackupController backupController = app.getBackupController();
        SecurityKeyInfo keyInfo = null;
        try {
            keyInfo = backupController.getSecurityKeyInfo(guid);
        } catch (InvalidSourceGuidException e) {
            // Unknown device guid.
            throw new BadRequestException(CPErrors.PrivatePasswordValidation.INVALID_DEVICE_GUID);
        }

        if (keyInfo == null) {
            throw new BadRequestException(CPErrors.PrivatePasswordValidation.NO_DATA_KEY_FOUND);
        }

        SecurityKeyType keyType = keyInfo.getSecurityKeyType();
        if ((keyType == null) || (keyType != SecurityKeyType.PrivatePassword)) {
            throw new BadRequestException(CPErrors.PrivatePasswordValidation.INVALID_KEY_TYPE);
        }

        SecureDataKey secureDataKey = keyInfo.getSecureDataKey();

        if (secureDataKey == null) {
            throw new BadRequestException(CPErrors.PrivatePasswordValidation.NO_DATA_KEY_FOUND);
        }

        SecureKeyLoginAttempt loginAttempt = new SecureKeyLoginAttempt(secureDataKey, privatePassword);
        // The monitor runs the attempt under this action name and the current user's id. A
        // disabled or failed result is rejected below, and any other result is treated as success.
        LoginAttemptMonitor.LoginAttemptResult result = loginMonitor.attemptLogin("USE_ARCHIVE_PASSWORD",
                app.getMyUser().getUserId(), loginAttempt);
        if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_DISABLED) {
            throw new BadRequestException(CPErrors.Login.TOO_MANY_ATTEMPTS);
        }

        if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_FAILED) {
            throw new BadRequestException(CPErrors.PrivatePasswordValidation.INVALID_PASSWORD);
        }

        GetPrivatePasswordDataKeyResponse validatePasswordResponse = new GetPrivatePasswordDataKeyResponse();
        // The data key is read from the login attempt after the monitor has run it, so this step
        // relies on the attempt having succeeded and set that key.
        validatePasswordResponse.dataKey = loginAttempt.getDataKey().encode();

        return new HttpResponse(gson.toJson(validatePasswordResponse));
    }

    @Override
    protected void logBody(StringBuffer logMsg, String json, HttpServletRequest req) {
        // Only log the guid, not the private password.
        if (LangUtils.hasValue(json)) {
            BodyParams params = new BodyParams(json);
            // Whatever getLongOptional returns is appended as is, and a null Long prints as the
            // text null.
            Long guid = params.getLongOptional(DEVICE_GUID_PARAM);
            // The password is written as a fixed **** mask and the guid unquoted, giving for
            // example {"privatePassword" : "****", "deviceGuid":42}; an empty body appends
            // nothing.
            logMsg.append(", body=").append("{\"").append(PRIVATE_PASSWORD_PARAM).append("\" : \"****\", \"")
                    .append(DEVICE_GUID_PARAM).append("\":").append(guid).append("}");
        }
    }

    /****
     * Response holding the encoded data key.
     */
    static class GetPrivatePasswordDataKeyResponse {
        String dataKey = null;
    }

}
