/*
 * Upgrade step that marks the ReplaceDeviceModel available when the reassign identity alert exists
 * and resets it otherwise, then saves the service model. isAlreadyApplied reports whether the step
 * can be skipped. run catches and logs any failure.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.ReplaceDeviceModel;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

/**
 * Applies the ReplaceDeviceModel state based on whether the reassign identity alert is present.
 */
public class UpgradeSetReassignIdentityState implements IUpgrade {
    private static final Logger log = LoggerFactory.getLogger(UpgradeSetReassignIdentityState.class, UpgradeSetReassignIdentityState.class.getSimpleName());

    public UpgradeSetReassignIdentityState() {
    }

    @Override
    public boolean isAlreadyApplied(CPService app) {
        // The flags are OR-ed, so any one makes the step count as applied: a dev environment, a
        // last known version of at least 1440997200510, or a running version below that same
        // value. A null last known version adds nothing.
        boolean applied = SystemProperties.isDevEnv();
        final Long lastKnownVersion = app.getConfig().servicePeer.lastKnownVersion.getValue();
        applied |= (lastKnownVersion != null && lastKnownVersion >= 1440997200510L);
        applied |= CPVersion.getVersion() < 1440997200510L;
        log.debug("isAlreadyApplied - lastKnownVersion={}, this version={}", lastKnownVersion, CPVersion.getVersion());
        log.info("isAlreadyApplied - applied={}", applied);
        return applied;
    }

    @Override
    public boolean run(CPService app) {
        try {
            log.info("Applying upgrade to ReplaceDeviceModel");
            final ServiceModel model = app.getModel();
            final ReplaceDeviceModel replaceDeviceModel = model.getReplaceDeviceModel();

            final AlertModel alerts = model.getAlerts();
            //Find the ReassignIdentity alert.
            if (alerts.get(ReassignIdentityAlert.GUID) != null) {
                // The alert lookup returned non-null, so the alert is present.
                replaceDeviceModel.setAvailable(true);
            } else {
                replaceDeviceModel.reset();
            }
            // Saves in both branches. An exception here or earlier is caught below and only
            // logged.
            model.save();
            log.info("DONE Applying");
        } catch (Exception e) {
            log.warn("Unable to apply upgrade to ReplaceDeviceModel", e);
        }
        // Returns false whether the upgrade succeeded or failed.
        return false;
    }

}
