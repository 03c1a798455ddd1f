/*
 * Carries the service's answer to a status query: user, authority location, org type, license
 * update, locale, website host, restore folder, platform and bandwidth service type. Instances get
 * their values from the full constructor or by fromObject copying another instance; toJson
 * serializes them for HTTP, and toString builds a readable summary for logs. Only remoteUI has a
 * setter, so the other fields change only through the constructor or fromObject.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.User;
import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.StatusResponseMessageHandler;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.bandwidth.BandwidthDatarateServiceManager;
import com.renrilin.utils.Os;

/**
 * Answer to StatusQueryMessage, carrying user, authority, license and platform state.
 */
@ResponseMessageHandler(StatusResponseMessageHandler.class)
public class StatusResponseMessage extends AbstractServiceResponseMessage implements IUIConnectCheckMessage,
        IHttpMessage {
    /**
     * getRemoteId returns this value as the message id, so changing it changes how the peer
     * identifies this message type.
     */
    private static final long serialVersionUID = -2060338839892226038L;

    private User user;
    private AuthorityLocation authority;
    /**
     * Defaults to CONSUMER when built with the no-arg constructor.
     */
    private OrgType orgType = OrgType.CONSUMER;
    private boolean upgrading = false;
    private UpdateLicenseMessage licenseMessage;
    private String password;
    private String locale;
    private String websiteHost;
    private String defaultRestoreFolder;
    private Os os;
    private String macRootVolumeName;
    /**
     * The constructor takes no value for this flag, so it stays false until setRemoteUI is called
     * or fromObject copies it from another message.
     */
    private boolean remoteUI = false;
    private BandwidthDatarateServiceManager.ServiceType dtrServiceType;

    /**
     * Declared as a raw Enum, so any enum constant can be stored here; toString skips it when
     * null.
     */
    private Enum reauthorizeError;

    /**
     * Set from the local build when the object is created, and never copied by fromObject.
     */
    private final String productVersion = CPVersion.getProductVersion();

    public StatusResponseMessage() {
    }

    /**
     * Passing null for orgType replaces the CONSUMER default with null, since the argument is
     * assigned without a check.
     */
    public StatusResponseMessage(User user, AuthorityLocation authority, OrgType orgType, boolean upgrading,
            String password, UpdateLicenseMessage licenseMessage, String locale, String webHost,
            String defaultRestoreFolder, Os os, String macRootVolumeName, Enum reauthorizeError,
            BandwidthDatarateServiceManager.ServiceType dtrServiceType) {
        this.dtrServiceType = dtrServiceType;
        this.user = user;
        this.authority = authority;
        this.orgType = orgType;
        this.upgrading = upgrading;
        this.password = password;
        this.licenseMessage = licenseMessage;
        this.locale = locale;
        this.websiteHost = webHost;
        this.defaultRestoreFolder = defaultRestoreFolder;
        this.os = os;
        this.macRootVolumeName = macRootVolumeName;
        this.reauthorizeError = reauthorizeError;
    }

    public Os getOs() {
        return os;
    }

    public User getUser() {
        return user;
    }

    public AuthorityLocation getAuthority() {
        return authority;
    }

    public OrgType getOrgType() {
        return orgType;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public UpdateLicenseMessage getLicenseMessage() {
        return licenseMessage;
    }

    public String getPassword() {
        return password;
    }

    public String getLocale() {
        return locale;
    }

    public String getWebsiteHost() {
        return websiteHost;
    }

    public String getDefaultRestoreFolder() {
        return defaultRestoreFolder;
    }

    public String getMacRootVolumeName() {
        return macRootVolumeName;
    }

    public Enum getReauthorizeError() {
        return reauthorizeError;
    }

    public BandwidthDatarateServiceManager.ServiceType getDTRServiceType() {
        return dtrServiceType;
    }

    /**
     * Copies every field from another StatusResponseMessage; a new field must be added here too or
     * it is lost. Passing any other type throws ClassCastException.
     */
    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        StatusResponseMessage msg = (StatusResponseMessage) o;
        user = msg.user;
        authority = msg.authority;
        orgType = msg.orgType;
        upgrading = msg.upgrading;
        licenseMessage = msg.licenseMessage;
        password = msg.password;
        locale = msg.locale;
        websiteHost = msg.websiteHost;
        defaultRestoreFolder = msg.defaultRestoreFolder;
        os = msg.os;
        macRootVolumeName = msg.macRootVolumeName;
        reauthorizeError = msg.reauthorizeError;
        // Copied here even though the constructor never sets it, so a value set through
        // setRemoteUI on the source carries over.
        remoteUI = msg.remoteUI;
        dtrServiceType = msg.dtrServiceType;
    }

    @Override
    public long getRemoteId() {
        // Returns this class's own serialVersionUID, so the id differs from the one
        // StatusQueryMessage returns.
        return serialVersionUID;
    }

    /**
     * The referenceId field is left out of the JSON.
     */
    @Override
    public String toJson() {
        RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        jsonBuilder.excludeFields("referenceId");
        return jsonBuilder.create().toJson(this);
    }

    /**
     * Password is never appended; optional fields appear only when non-null.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append(user);
        buffer.append(", ").append(authority);
        buffer.append(", orgType=").append(orgType);
        buffer.append(", upgrading=").append(upgrading);
        // Uses the license message's own toString, which prints "null" when no license update is
        // attached.
        buffer.append(", ").append(getLicenseMessage());
        buffer.append(", locale=").append(locale);
        buffer.append(", websiteHost=").append(websiteHost);
        buffer.append(", defaultRestoreFolder=").append(defaultRestoreFolder);
        buffer.append(", os=").append(os);
        if (macRootVolumeName != null) {
            // The label reads macRootDriveName although the field is macRootVolumeName, so
            // anything searching logs must use this label.
            buffer.append(", macRootDriveName=").append(macRootVolumeName);
        }
        if (reauthorizeError != null) {
            buffer.append(", reauthorizeError=").append(reauthorizeError);
        }
        if (dtrServiceType != null) {
            buffer.append(", dtrServiceType=").append(dtrServiceType);
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    public boolean isRemoteUI() {
        return remoteUI;
    }

    /**
     * The only setter, so remoteUI can be changed after construction, for example once the
     * receiving side knows how the UI is connected.
     */
    public void setRemoteUI(boolean remoteUI) {
        this.remoteUI = remoteUI;
    }
}
