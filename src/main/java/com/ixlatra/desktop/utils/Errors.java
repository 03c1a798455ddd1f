/*
 * Turns error enum constants from several sources into localized message text. A static table,
 * filled once when the class loads and only read afterwards, links each constant to a message id.
 * Both get methods end in the varargs overload. That overload looks up the id, falls back to the
 * generic system id for unmapped keys, puts the application name in front of the parameters and
 * asks CPText for the string. Callers holding a CPErrors.Error pass it whole and its id and
 * parameters are unpacked, while callers holding a bare enum pass parameters directly.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.CPText;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.message.PeerError;
import com.renrilin.utils.LangUtils;

import java.util.HashMap;

/**
 * Maps error enums from several sources to localized message ids.
 */
public class Errors {
    private static final Logger log = LoggerFactory.getLogger(Errors.class);

    /**
     * Local error constants that sit in the same table as the CPErrors ones; most map to
     * LoginPanel message ids.
     */
    public enum DesktopError {
        BLANK_USERNAME, BLANK_PASSWORD, PASSWORD_MISMATCH, INVALID_EMAIL, BLANK_NAME, BLANK_SERVER_ADDRESS, BLANK_EMAIL
    }

    /**
     * Keyed by Enum so constants from different enum types share one map; several errors
     * deliberately share a message id.
     */
    private static final HashMap<Enum, String> errors = new HashMap<Enum, String>();
    static {
        // The table is filled in this static block only, so every mapping is in place before any
        // get call can run.
        errors.put(CPErrors.Global.LOGIN_REQUIRED, "error.global.loginRequired");
        errors.put(CPErrors.Global.CPC_UNAVAILABLE, "error.global.cpcUnavailable");
        errors.put(CPErrors.Global.SYSTEM, "error.global.system");
        // A peer-level unknown error shows the same generic system text as CPErrors.Global.SYSTEM.
        errors.put(PeerError.UNKNOWN_ERROR, "error.global.system");
        errors.put(CPErrors.Global.UPGRADING, "error.global.upgrading");
        errors.put(CPErrors.LicenseActivation.INELIGIBLE_LICENSE, "error.license.ineligibleLicense");
        errors.put(CPErrors.Global.BLANK_NAME, "Global.Error.blankName");
        errors.put(CPErrors.Global.INVALID_MANIFEST_PATH, "Global.Error.invalidManifestPath");
        errors.put(CPErrors.Global.DRIVE_PATH_ALREADY_USED, "Global.Error.drivePathAlreadyUsed");
        
        // DesktopError.BLANK_NAME and CPErrors.Global.BLANK_NAME are separate keys because
        // constants of different enum types are never equal, so each keeps its own message id.
        errors.put(DesktopError.BLANK_NAME, "LoginPanel.error.name.required");
        errors.put(DesktopError.BLANK_USERNAME, "LoginPanel.error.username.required");
        errors.put(DesktopError.BLANK_EMAIL, "LoginPanel.error.email.required");
        errors.put(DesktopError.BLANK_PASSWORD, "LoginPanel.error.password.required");
        errors.put(DesktopError.PASSWORD_MISMATCH, "LoginPanel.error.password.mismatch");
        errors.put(DesktopError.INVALID_EMAIL, "LoginPanel.error.email.invalid");
        errors.put(DesktopError.BLANK_SERVER_ADDRESS, "LoginPanel.error.serverAddress.required");
        errors.put(CPErrors.Login.INVALID_REGISTRATION_KEY, "LoginPanel.error.regKey.required");
        errors.put(CPErrors.Login.INVALID_PASSWORD, "LoginPanel.error.invalidPassword");
        // Shares its id with DesktopError.BLANK_NAME, so a server-side invalid name and a blank
        // local name read the same.
        errors.put(CPErrors.Login.INVALID_NAME, "LoginPanel.error.name.required");
        errors.put(CPErrors.Login.FAILED, "LoginPanel.error.failed");
        errors.put(CPErrors.Login.INCORRECT_LOGIN_PASSWORD, "LoginPanel.error.incorrectPassword");
        errors.put(CPErrors.Login.INCORRECT_ANSWER, "LoginPanel.error.incorrectAnswer");
        // Shares its id with DesktopError.INVALID_EMAIL.
        errors.put(CPErrors.Login.INVALID_EMAIL, "LoginPanel.error.email.invalid");
        errors.put(CPErrors.Login.USERNAME_IS_AN_EMAIL, "LoginPanel.error.username.mustBeAnEmail");
        errors.put(CPErrors.Login.COMPUTER_LIMIT_REACHED, "LoginPanel.error.limit.reached");
        errors.put(CPErrors.Login.LDAP_ERROR, "LoginPanel.error.unknownLdapError");
        errors.put(CPErrors.Login.CPC_VERSION_OLD, "LoginPanel.error.cpcVersionOld");
        errors.put(CPErrors.Login.CPC_VERSION_NEW, "LoginPanel.error.cpcVersionNew");
        errors.put(CPErrors.Login.BLOCKED_REGISTRATION, "LoginPanel.error.registrationBlocked");
        errors.put(CPErrors.Login.SLAVE_CLUSTER, "LoginPanel.error.slaveCluster");
        errors.put(CPErrors.Login.TOO_BUSY, "LoginPanel.error.tooBusy");
        errors.put(CPErrors.Login.TOO_MANY_ATTEMPTS, "LoginPanel.error.tooManyAttempts");
        errors.put(CPErrors.Login.ADDITIONAL_AUTH_FACTOR_REQUIRED, "LoginPanel.error.additionalAuthFactorRequired");

        errors.put(CPErrors.PreferencesPanel.MACHINE_NAME_BLANK, "Settings.error.machineNameBlank");
        errors.put(CPErrors.AccountInformation.LICENSE_KEY_INVALID, "Settings.error.licenseKey.invalid");
        errors.put(CPErrors.AccountInformation.SERVER_ADDRESS_MISSING, "Settings.error.serverAddress.blank");
        errors.put(CPErrors.AccountInformation.SERVER_ADDRESS_INVALID, "Settings.error.serverAddress.invalid");
        errors.put(CPErrors.AccountInformation.SERVER_SECONDARY_ADDRESS_INVALID, "Settings.error.serverSecondaryAddress.invalid");
        // Shares its id with the next entry and with AccountInformation.LICENSE_KEY_INVALID, so
        // these license failures all show one message.
        errors.put(CPErrors.LicenseActivation.LICENSE_DOES_NOT_EXIST, "Settings.error.licenseKey.invalid");
        errors.put(CPErrors.LicenseActivation.LICENSE_UNAVAILABLE, "Settings.error.licenseKey.invalid");
        errors.put(CPErrors.PreferencesPanel.INVALID_DAYS, "Settings.error.invalidDays");
        errors.put(CPErrors.PreferencesPanel.BACKUP_WARNING_TOO_LARGE, "Settings.error.warningTooLong");
        errors.put(CPErrors.PreferencesPanel.MAX_VERSIONS_INVALID, "Settings.error.invalidVersion");
        errors.put(CPErrors.PreferencesPanel.INVALID_MINUTES, "Settings.error.invalidMinutes");
        errors.put(CPErrors.PreferencesPanel.INVALID_SCAN_TIME, "Settings.error.invalidScanTime");
        errors.put(CPErrors.PreferencesPanel.LOCATION_BIND_FAILED, "Settings.error.locationBindFailure");
        errors.put(CPErrors.PreferencesPanel.NETWORK_PORT_INVALID, "Settings.error.networkPortInvalid");
        errors.put(CPErrors.PreferencesPanel.INVALID_REGULAR_EXPRESSION, "Settings.error.invalidRegularExpression");
        errors.put(CPErrors.PreferencesPanel.SECURITY_INVALID_CUSTOM_KEY, "Settings.error.securityInvalidCustomKey");
        errors.put(CPErrors.PreferencesPanel.TWITTER_SETUP, "Settings.General.Notify.twitterSetup.errorMessage");
        errors.put(CPErrors.PreferencesPanel.TWITTER_BAD_PIN, "Settings.Backup.Twitter.Authorization.errorBadPin");
        errors.put(CPErrors.PreferencesPanel.NO_WIRELESS_NETWORKS, "Settings.Network.Wireless.noWirelessNetworks");
        errors.put(CPErrors.PreferencesPanel.MISSING_MESSAGE_BUFFER_SIZE, "Settings.Network.Error.messagebufferSize");
        errors.put(CPErrors.Config.CONFLICTING_CONFIG, "Settings.error.conflictingConfig");

        errors.put(CPErrors.AddFriendDestination.UNKNOWN_OFFER_CODE, "Destinations.Friends.error.unknownFriendOfferCode");
        errors.put(CPErrors.AddFriendDestination.OWN_COMPUTER, "Destinations.Friends.error.ownComputer");
        
        errors.put(CPErrors.Restore.NO_SPACE, "RestorePanel.error.noSpace");
        errors.put(CPErrors.Restore.READ_ONLY, "RestorePanel.error.readOnly");
        errors.put(CPErrors.Restore.INCORRECT_GUEST_PASSWORD, "RestorePanel.error.incorrectGuestPassword");
        errors.put(CPErrors.Restore.INVALID_KEY, "RestorePanel.error.invalidKey");
        errors.put(CPErrors.Restore.INCORRECT_KEY, "RestorePanel.error.incorrectKey");
       
        errors.put(CPErrors.Import.ARCHIVE_NOT_FOUND, "Backup.Attach.error.archiveNotFound");
        errors.put(CPErrors.Import.ARCHIVE_ALREADY_EXISTS, "Backup.Attach.error.archiveAlreadyExists");
        errors.put(CPErrors.Import.INVALID_ARCHIVE, "Backup.Attach.error.invalidArchive");
        errors.put(CPErrors.Import.FOLDER_DENIED, "Backup.Attach.error.folderDenied");
        errors.put(CPErrors.Import.ACCOUNT_DENIED, "Backup.Attach.error.accountDenied");
        errors.put(CPErrors.Import.FRIEND_DENIED, "Backup.Attach.error.friendDenied");
    }

    public static String get(CPErrors.Error error) {
        // Forwards the error's parameters as the varargs array instead of wrapping them as one
        // element.
        return get(error.getId(), (Object[])error.getParams());
    }
    
    /**
     * The params array must not be null, since its length is read to size the new array. A
     * CPErrors.Error whose getParams returns null would fail here through the other overload.
     */
    public static String get(Enum key, Object ...params) {
        // A null key finds no entry in the HashMap and takes the fallback path below, logging
        // "error=null".
        String id = errors.get(key);
        // Unknown errors fall back to the generic system message so callers always get text.
        if (!LangUtils.hasValue(id)) {
            // The warning is logged on every lookup of an unmapped key, not just the first.
            log.warn("Unable to find error message for error=" + key);
            // The fallback id is itself in the table, so id is never empty after this step.
            id = errors.get(CPErrors.Global.SYSTEM);
        }

        // The application name is read anew on each call rather than cached.
        String appName = CPText.getAppName();
        // Add the app name as the first parameter
        Object[] moreParams = new Object[params.length + 1];
        // Message placeholders are therefore shifted by one: for get(key, "a", "b") the array is
        // [appName, "a", "b"], so the caller's first value sits at index 1.
        moreParams[0] = appName;
        // Copies each caller value one slot to the right; with no params the loop is skipped and
        // the array holds only the app name.
        for (int i = 0; i < params.length; i++) {
            moreParams[i + 1] = params[i];
        }
        
        // The id and the extended parameter array are handed to CPText, which produces the
        // returned text.
        return CPText.getString(id, moreParams);
    }
}
