/*
 * Merges one provider cluster's server computers and destination usages into the local social
 * network model. The constructor takes the cluster guid from the provider model. execute looks for
 * the authority computer with that guid first in the local model and then in the provider's
 * servers. It updates the local model only when both exist and returns the pair. Otherwise it
 * returns null and leaves the local model unchanged.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.List;

public class MergeProviderCmd {
    private static final Logger log = LoggerFactory.getLogger(MergeProviderCmd.class, "MergeProviderCmd:: ");

    private final SocialNetworkModel myModel;
    private final ProviderSocialNetworkModel providerModel;
    private final long providerAuthorityGuid;

    public MergeProviderCmd(SocialNetworkModel myModel, ProviderSocialNetworkModel providerModel) {
        this.myModel = myModel;
        this.providerModel = providerModel;
        this.providerAuthorityGuid = providerModel.getProviderClusterGuid();
    }

    /**
     * Both null returns happen before any update, so a null result means the local model was not
     * touched.
     */
    public ProviderMergeResult execute() {
        log.info("START, providerAuthorityGuid={}", providerAuthorityGuid);

        Computer myProviderAuthority = getProviderAuthority(providerAuthorityGuid, myModel.getComputers());
        if (myProviderAuthority == null) {
            log.warn("My provider authority computer missing!");
            return null;
        }

        // copy provider -> temp data structures
        // so they won't get updated as you are working with them
        List<Computer> providerServers = providerModel.getProviderServers();
        // Only usages with a non-null destination guid are included, and both lists are built
        // under the provider model's lock.
        List<TargetComputerUsage> providerUsages = providerModel.getProviderDestinationUsages();

        // ensure providerAuthority computer is present.
        // if this is not valid this should not do anything.
        Computer remoteProviderAuthority = getProviderAuthority(providerAuthorityGuid, providerServers);
        if (remoteProviderAuthority == null) {
            log.info("Remote provider authority computer missing!");
            return null;
        }

        // Computers are updated before usages, each scoped to the same authority guid.
        myModel.updateProviderComputers(providerAuthorityGuid, providerServers);
        myModel.updateProviderUsages(providerAuthorityGuid, providerUsages);

        return new ProviderMergeResult(myProviderAuthority, remoteProviderAuthority);
    }

    /**
     * A computer matches only when it is flagged as an authority and its authority guid is
     * non-null and equal; the first match wins, and an empty list gives null.
     */
    private Computer getProviderAuthority(long providerAuthorityGuid, List<Computer> computers) {
        for (Computer c : computers) {
            if (c.isProviderAuthority()) {
                final Long provGuid = c.getProviderAuthorityGuid(); // can be null
                if (provGuid != null && provGuid.longValue() == providerAuthorityGuid) {
                    return c;
                }
            }
        }
        return null;
    }

    public static final class ProviderMergeResult {
        public final Computer oldProviderAuthority;
        public final Computer newProviderAuthority;

        public ProviderMergeResult(Computer oldProviderAuthority, Computer newProviderAuthority) {
            this.oldProviderAuthority = oldProviderAuthority;
            this.newProviderAuthority = newProviderAuthority;
        }

        /**
         * Assumes both computers are non-null, which holds for every result execute builds.
         */
        public boolean hasAuthorityGuidChanged() {
            return oldProviderAuthority.getGuid() != newProviderAuthority.getGuid();
        }

        @Override
        public String toString() {
            return "ProviderMergeResult [old=" + oldProviderAuthority + ", new=" + newProviderAuthority + "]";
        }
    }
}
