/*
 * Runs as a periodic system check that asks authorities about the backup capacity of destinations
 * in use. It may first sleep for a given delay. It skips the run when the model is not authorized,
 * the organization is not enterprise, or the CPC session is not logged in. Otherwise it sends one
 * CPCCapacityMessage with this client's destination guids to its own authority. It then sends one
 * to each provider authority that has destinations in use.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.cpc.message.CPCCapacityMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

import java.util.ArrayList;
import java.util.List;

public class BackupCapacityCheck implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(BackupCapacityCheck.class);

    // check every 15 minutes
    private static final long DELAY = 15 * 60 * 1000;

    private final CPService app;

    public BackupCapacityCheck(CPService app) {
        this.app = app;
    }

    /**
     * 15 * 60 * 1000 = 900,000 ms between checks.
     */
    public long getDelay() {
        return DELAY;
    }

    public boolean performCheck() {
        // Runs the check immediately, with no wait.
        return performCheck(0);
    }

    public boolean performCheck(long delay) {
        final ServiceModel model = app.getModel();
        final SocialNetworkModel social = model.getSocial();

        // A delay of zero or less skips the sleep. Either way, the model and social references
        // were taken before any sleep.
        if (delay > 0) {
            log.info("Backup capacity check delay=" + delay);
            ThreadUtils.sleep(delay);
        }

        if (!model.isAuthorized()) {
            // can only do this if logged in
            log.debug("SKIP backup capacity check, not authorized.");
            return true;
        }

        if (!app.getConfig().orgType.isEnterprise()) {
            // only enterprise orgs run this check
            log.debug("SKIP backup capacity check, not enterprise.");
            return true;
        }

        if (!app.getPeer().isCPCLoggedIn()) {
            // can only do this if we are logged into the server
            log.debug("SKIP backup capacity check, session not authorized.");
            return true;
        }

        // Copied into a new list before being logged and sent. An empty set skips the request to
        // the own authority but still checks the providers.
        final List<Long> destinationGuids = new ArrayList<Long>(social.getMyDestinationGuidsBeingUsed());
        if (destinationGuids.size() > 0) {
            log.info("Sending capacity check request to my authority. destinationGuids=" + destinationGuids);
            app.getPeer().sendCPCRequest(new CPCCapacityMessage(destinationGuids));
        } else {
            log.debug("SKIP backup capacity check to my authority, no destination guids.");
        }
        final List<Long> providerGuids = model.getProviderGuids();
        // A provider with no destinations in use is skipped without logging.
        for (Long providerGuid : providerGuids) {
            final List<Long> providerDestGuids = new ArrayList<Long>(social.getProviderDestinationGuidsBeingUsed(providerGuid));
            if (providerDestGuids.size() > 0) {
                log.info("Sending capacity check request to provider authority. providerGuid=" + providerGuid + ", providerDestGuids="
                        + providerDestGuids);
                app.getPeer().sendProviderAuthorityRequest(providerGuid, new CPCCapacityMessage(providerDestGuids));
            }
        }
        // Returns true on every path, including skipped runs, so the check never reports failure.
        return true;
    }
}
