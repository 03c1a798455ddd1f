/*
 * Carries the result of a license update. This covers the license, an authentication flag, a
 * username and password, five security-key values, authorize rules, a blocked flag and an optional
 * reauthorize error. It is also an event, named by its fully qualified class name and with itself
 * as source, and a web-socket event message. Fields are filled through setters, and the key values
 * can only be set together through setSecurityKey. fromObject copies every field from another
 * instance. toString lists the state but leaves out the license, the password and customKey.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.AuthorizeRules;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.event.IEvent;

public class UpdateLicenseMessage extends JsonResponseMessage implements IServiceMessage, IEvent,
        IWebSocketEventMessage {
    private static final long serialVersionUID = -1344160344231585264L;

    private ILicense license;
    private boolean authenticated;
    private String username, password;
    private boolean updateConfigPassword;
    private SecurityKeyType securityKeyType;
    private boolean dataKeyExists;
    private boolean secureDataKeyExists;
    private SecureDataKeyQA secureDataKeyQA;
    private DataKey customKey;
    private AuthorizeRules authorizeRules;
    private boolean blocked;
    /**
     * Typed as raw Enum, so a constant of any enum type can be stored. It stays null unless
     * setReauthorizeError is called.
     */
    private Enum reauthorizeError;

    public UpdateLicenseMessage() {
    }

    public ILicense getLicense() {
        return license;
    }

    public void setLicense(ILicense license) {
        this.license = license;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setUpdateConfigPassword(boolean updateConfigPassword) {
        this.updateConfigPassword = updateConfigPassword;
    }

    public boolean isUpdateConfigPassword() {
        return updateConfigPassword;
    }

    /**
     * The five key values have no separate setters. Each call replaces all five, so a caller
     * changing one must pass the others again, and any null argument is stored as null.
     */
    public void setSecurityKey(SecurityKeyType securityKeyType, boolean dataKeyExists, boolean secureDataKeyExists,
            SecureDataKeyQA secureDataKeyQA, DataKey customKey) {
        this.securityKeyType = securityKeyType;
        this.dataKeyExists = dataKeyExists;
        this.secureDataKeyExists = secureDataKeyExists;
        this.secureDataKeyQA = secureDataKeyQA;
        this.customKey = customKey;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public boolean isDataKeyExists() {
        return dataKeyExists;
    }

    public boolean isSecureDataKeyExists() {
        return secureDataKeyExists;
    }

    public SecureDataKeyQA getSecureDataKeyQA() {
        return secureDataKeyQA;
    }

    public DataKey getCustomKey() {
        return customKey;
    }

    public AuthorizeRules getAuthorizeRules() {
        return authorizeRules;
    }

    public void setAuthorizeRules(AuthorizeRules authorizeRules) {
        this.authorizeRules = authorizeRules;
    }

    /**
     * Uses the fully qualified name, while TargetComputerUsagesMessage uses the simple name, so
     * the two event classes name themselves in different forms.
     */
    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public Object getSource() {
        return this;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlocked() {
        return blocked;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // The cast has no type check, so passing any object other than an UpdateLicenseMessage
        // throws ClassCastException.
        UpdateLicenseMessage msg = (UpdateLicenseMessage) o;

        // All thirteen fields are copied by reference, so the license, QA, key and rules objects
        // end up shared with the source message. A new field must also be added here or it is lost
        // when a message is copied this way.
        license = msg.license;
        authenticated = msg.authenticated;
        password = msg.password;
        username = msg.username;
        updateConfigPassword = msg.updateConfigPassword;
        securityKeyType = msg.securityKeyType;
        dataKeyExists = msg.dataKeyExists;
        secureDataKeyExists = msg.secureDataKeyExists;
        secureDataKeyQA = msg.secureDataKeyQA;
        customKey = msg.customKey;
        authorizeRules = msg.authorizeRules;
        blocked = msg.blocked;
        reauthorizeError = msg.reauthorizeError;
    }

    @Override
    public String toString() {
        // Builds on the base class text, then appends the selected fields inside "[ " and " ]".
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("authenticated=").append(authenticated);
        buffer.append(", updateConfigPassword=").append(updateConfigPassword);
        buffer.append(", username=").append(username);
        buffer.append(", securityKeyType=").append(securityKeyType);
        buffer.append(", dataKeyExists=").append(dataKeyExists);
        buffer.append(", secureDataKeyExists=").append(secureDataKeyExists);
        buffer.append(", secureDataKeyQA=").append(secureDataKeyQA);
        buffer.append(", authorizeRules=").append(authorizeRules);
        buffer.append(", blocked=").append(blocked);
        // The error appears only when it is set, so usually the list ends with the blocked flag.
        if (reauthorizeError != null) {
            buffer.append(", reauthorizeError=").append(reauthorizeError);
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    public void setReauthorizeError(Enum reauthorizeError) {
        this.reauthorizeError = reauthorizeError;
    }

    public Enum getReauthorizeError() {
        return reauthorizeError;
    }
}
