package com.ixlatra.service.ui.message;

import com.ixlatra.common.OrgType;
import com.renrilin.utils.Os;

/**
 * Snapshot of the application state for the web UI; ApplicationStatusMessageBuilder fills it.
 */
public class ApplicationStatusMessage extends JsonMessage implements IWebSocketEventMessage {

    private static final long serialVersionUID = 6697870050820826854L;

    private long guid;
    private String productVersion;
    private String buildNumber;
    private String locale;
    private OrgType orgType;
    private boolean authorized;
    private String username;
    private Os os;
    private String macRootVolumeName;
    private String firstName;
    private String lastName;
    private boolean blocked;
    private boolean trialLicense;
    private boolean dataKeyExists;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public OrgType getOrgType() {
        return orgType;
    }

    public void setOrgType(OrgType orgType) {
        this.orgType = orgType;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setOs(Os os) {
        this.os = os;
    }

    public void setMacRootVolumeName(String macRootVolumeName) {
        this.macRootVolumeName = macRootVolumeName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setTrialLicense(boolean trialLicense) {
        this.trialLicense = trialLicense;
    }

    public void setDataKeyExists(boolean dataKeyExists) {
        this.dataKeyExists = dataKeyExists;
    }
}
