/*
 * Builds a fresh ApplicationStatusMessage for the UI from the identity info, the local user, the
 * service model, the service configuration and the root volume name passed to the constructor.
 * build() reads the model's authorization flag once and uses that value for the whole message.
 * Version, build, locale, org type, username, OS and volume name are set on every call. The user's
 * names, blocked flag, trial flag and data key flag are copied only when authorized. Each call
 * returns a new message object, so callers can call build() again to get a newer snapshot.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.auth.ILicense;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

public class ApplicationStatusMessageBuilder {
    private final IdentityInfo identity;
    private final User myUser;
    private final ServiceModel model;
    private final ServiceConfig conf;
    private String macRootVolumeName;

    public ApplicationStatusMessageBuilder(IdentityInfo identity, User myUser, ServiceModel model,
                    ServiceConfig conf, String macRootVolumeName) {
        this.identity = identity;
        this.myUser = myUser;
        this.model = model;
        this.conf = conf;
        this.macRootVolumeName = macRootVolumeName;
    }

    public ApplicationStatusMessage build() {
        final boolean authorized = model.isAuthorized();
        String username = identity.getUsername();
        // The username comes from the identity first and falls back to the user object when
        // LangUtils.hasValue rejects it; a name that AuthorityLocation flags as a missing
        // parameter is then cleared to null.
        if (!LangUtils.hasValue(username)) {
            username = myUser.getUsername();
        }
        if (AuthorityLocation.isMissingParam(username)) {
            // Don't publish a placeholder username to the UI.
            username = null;
        }

        boolean trial = false;

        final ILicense license = model.getLicense();
        final boolean consumer = conf.orgType.isConsumer();
        // trial stays false unless all three hold: the model is authorized, the org type is
        // consumer, and the license is a CPLicense.
        if (authorized && consumer) {
            if (license != null && license instanceof CPLicense) {
                CPLicense cpLicense = (CPLicense) license;
                trial = cpLicense.isTrial();
            }
        }
        final ApplicationStatusMessage msg = new ApplicationStatusMessage();
        msg.setGuid(identity.getGuid());
        msg.setProductVersion(CPVersion.getProductVersion());
        msg.setBuildNumber(CPVersion.getBuildNumber());
        msg.setLocale(conf.serviceUI.getLocale().toString());
        msg.setOrgType(conf.orgType.get());
        msg.setAuthorized(authorized);
        msg.setUsername(username);
        msg.setOs(SystemProperties.getOs());
        msg.setMacRootVolumeName(macRootVolumeName);

        // When not authorized, these personal and license fields are not set at all and keep
        // whatever the new message starts with.
        if (authorized) {
            msg.setFirstName(myUser.getFirstName());
            msg.setLastName(myUser.getLastName());
            msg.setBlocked(myUser.isBlocked());
            msg.setTrialLicense(trial);
            msg.setDataKeyExists(model.dataKeyExists());
        }
        return msg;
    }
}
