/*
 * Holds the session's license and login state and answers permission checks for the desktop
 * client. setLicense stores everything in one call, logs it and notifies observers, and only then
 * publishes the instance as shared, so getInstance is usable only after the first setLicense.
 * License getters fall back to a neutral value (false, empty string, FREE or null) when no license
 * is held. The trial and free flags also require AppModel to report consumer mode.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.IPermission;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.api.ProtoException;
import com.google.protobuf.Message;

import java.util.List;

public class LicenseModel extends Model implements ILicense {
    private static final Logger log = LoggerFactory.getLogger(LicenseModel.class);

    private static final long serialVersionUID = -1659097274682076353L;

    private CPLicense license;
    private boolean authenticated;
    private String username;
    private String passwordHashv1_1;
    private boolean loggedIn;
    private boolean blocked;
    private AuthorizeRules authorizeRules;

    // ---------------------------------------- SINGLETON ----------------------------------------

    public LicenseModel() {
    }

    private static LicenseModel self;

    public static LicenseModel getInstance() {
        assert self != null : "Unable to get LicenseModel, instance not created yet.";
        return self;
    }

    // ----------------------------- MUTATORS ----------------------------

    public void setLicense(ILicense license, boolean authenticated, String username, String passwordHashv1_1,
            AuthorizeRules rules, boolean blocked) {
        // Only CPLicense instances or null are accepted; the cast on the next line relies on this.
        assert license == null || license instanceof CPLicense : "All licenses should be a CPLicense.";

        this.license = (CPLicense) license;
        this.authenticated = authenticated;
        this.username = username;
        this.passwordHashv1_1 = passwordHashv1_1;
        this.authorizeRules = rules;
        this.blocked = blocked;
        // In consumer mode the PLUS type is copied into DesktopProperties; a null license leaves
        // that property as it was.
        if (AppModel.getInstance().isConsumer() && license != null) {
            final boolean plus = this.license.getType().equals(CPLicense.Type.PLUS);
            DesktopProperties.getInstance().setPlus(plus);
        }

        log();
        notifyUpdate();
        // Assigned last, so observers notified above may still reach the previous shared instance
        // through getInstance.
        self = this;
    }

    public void setLoggedIn(boolean lLoggedIn) {
        this.loggedIn = lLoggedIn;
    }

    // --------------------------- GETTERS AND SETTERS ------------------------

    // Session Info
    public boolean isAuthorized() {
        // Here authorized means a license is held; authenticated can be true without one, see
        // isAuthenticated.
        return license != null;
    }

    public boolean isAuthenticated() {
        return isAuthorized() || authenticated;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public ILicense getLicense() {
        return license;
    }

    public String getUsername() {
        return username;
    }

    public String getPasswordHash() {
        return passwordHashv1_1;
    }

    public boolean isTargetOnly() {
        return false;
    }

    public boolean isSource() {
        return true;
    }

    // ILicense
    @Override
    public boolean isAuthorized(final IPermission permission) {
        // Without a license every permission is denied; with one, the check is delegated to the
        // license.
        return isAuthorized() ? license.isAuthorized(permission) : false;
    }

    public boolean isTrial() {
        // Because && binds tighter than ?:, the license is asked only when a license is held and
        // the app is in consumer mode; otherwise the result is false.
        return isAuthorized() && AppModel.getInstance().isConsumer() ? license.isTrial() : false;
    }

    public boolean isFree() {
        return isAuthorized() && AppModel.getInstance().isConsumer() ? license.isFree() : false;
    }

    @Override
    public String getName() {
        return isAuthorized() ? license.getName() : "";
    }

    @Override
    public String getKey() {
        return isAuthorized() ? license.getKey() : "";
    }

    public CPLicense.Type getType() {
        // With no license the reported type is FREE.
        return isAuthorized() ? license.getType() : CPLicense.Type.FREE;
    }

    public Long getExpireDate() {
        // Only licenses that carry an expiry give a date; otherwise the result is null.
        return isAuthorized() && license instanceof ExpireLicense ? ((ExpireLicense) license).getExpireDate() : null;
    }

    // AuthorizeRules
    public AuthorizeRules getAuthorizeRules() {
        return authorizeRules;
    }

    public boolean isUsernameIsAnEmail() {
        return authorizeRules != null ? authorizeRules.isUsernameIsAnEmail() : false;
    }

    public boolean isLdap() {
        return authorizeRules != null ? authorizeRules.isLdap() : false;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    /**
     * This is the authorized set of permissions for the user.
     */
    public List<IPermission> getPermissions() {
        // Unlike the other license getters this has no fallback for a missing license, so it needs
        // setLicense to have stored one.
        return this.license.getPermissions();
    }

    // ---------------------------------------- UTILS ----------------------------------------

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        // Only the session flags and the username go into this text; the password hash and the
        // license are left out.
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("authenticated=").append(authenticated);
        buffer.append(", loggedId=").append(loggedIn);
        buffer.append(", username=").append(username);
        if (blocked) {
            buffer.append(", BLOCKED");
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    public void log() {
        final String msg = this.toString();
        log.info(msg);
        // Authorization rules are logged only while not logged in; the license is logged whenever
        // one is present.
        if (!loggedIn) {
            log.info(this.getClass().getSimpleName() + ".authorizeRules=" + authorizeRules);
        }
        if (license != null) {
            log.info(this.getClass().getSimpleName() + ".license=" + license);
        }
    }

    // ---------------------------------------- PROTOBUF ----------------------------------------

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Protobuf conversion is not supported here: reading always throws and writing returns
        // null.
        throw new ProtoException();
    }

    @Override
    public Message toProtobuf() {
        return null;
    }

}
