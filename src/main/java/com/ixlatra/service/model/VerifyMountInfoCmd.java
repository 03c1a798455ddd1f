/*
 * Mount versions are reconciled in one pass. execute asks getExistingDestinationUsages for a copy
 * of the model's usages, filtered by who owns each destination computer. For each existing usage
 * that has a mount version, getMatchingUsage finds the incoming usage with the same source, target
 * and destination. When the existing version compares greater, the incoming object is overwritten
 * in place, so the caller's collection holds the corrected data afterwards. Any exception is
 * logged and swallowed, so the caller gets no failure signal and later usages are not checked.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.MountVersionTx;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.cpc.message.CPCUsageVersionUpdateMessage;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Verifies the mount information of the incoming usages against the existing destination usages. If an existing
 * mount version is newer than the incoming one, the incoming usage is corrected and the authority (the provider
 * authority when one is given, otherwise the central authority) is told about our usage.
 */
public class VerifyMountInfoCmd {

    private static final Logger log = LoggerFactory.getLogger(VerifyMountInfoCmd.class, "VerifyMountInfoCmd:: ");

    private final PeerController peer;
    private final SocialNetworkModel existingModel;
    private final Collection<TargetComputerUsage> incomingTargetComputerUsages;
    /**
     * Chooses both the filter and the route. When null, only usages whose destination has no
     * provider authority are checked, and messages go to the central authority. When set, only
     * that provider's destinations are checked, and messages go to it.
     */
    private final Long providerAuthorityGuid;

    public VerifyMountInfoCmd(PeerController peer, SocialNetworkModel existingModel, Collection<TargetComputerUsage> incomingTargetComputerUsages) {
        this(peer, existingModel, incomingTargetComputerUsages, null);
    }

    /**
     * @param providerAuthorityGuid can be null
     */
    public VerifyMountInfoCmd(PeerController peer, SocialNetworkModel existingModel, Collection<TargetComputerUsage> incomingTargetComputerUsages, Long providerAuthorityGuid) {
        this.peer = peer;
        this.existingModel = existingModel;
        this.incomingTargetComputerUsages = incomingTargetComputerUsages;
        this.providerAuthorityGuid = providerAuthorityGuid;
    }

    public void execute() {
        try {
            log.info("START");
            // The model hands back a new list, so iterating here does not hold the model's lock.
            Collection<TargetComputerUsage> existingDestinationUsages = getExistingDestinationUsages();

            for (TargetComputerUsage usage : existingDestinationUsages) {
                MountVersionTx existingMountVersionTx = usage.getMountVersionTx();
                // A usage with no existing mount version has nothing newer to offer, so it is
                // skipped.
                if (existingMountVersionTx != null) {
                    TargetComputerUsage incoming = getMatchingUsage(usage, incomingTargetComputerUsages);
                    if (incoming != null) {
                        final MountVersionTx incomingMountVersionTx = incoming.getMountVersionTx();
                        // If the incoming usage has no mount version, no comparison is possible
                        // and it is left unchanged.
                        if (incomingMountVersionTx != null) {
                            // if our existing version is more recent than the incoming version, we will start
                            // the process of corrective actions, so that everything is consistent again.
                            if (existingMountVersionTx.compareTo(incomingMountVersionTx) > 0) {
                                // Copies the version and the peer override from the existing usage
                                // onto the incoming object.
                                incoming.setMountVersionTx(existingMountVersionTx);
                                incoming.setMountPeerOverride(usage.getMountPeerOverride());

                                log.info("Incoming mount version is older! Telling the authority about our usage. existing={}, incoming={}, providerAuthorityGuid={}", usage, incoming, providerAuthorityGuid);
                                // The message is built from the existing usage, which holds the
                                // newer version, not from the incoming one.
                                final CPCUsageVersionUpdateMessage msg = new CPCUsageVersionUpdateMessage(usage);
                                if (providerAuthorityGuid != null) {
                                    peer.sendProviderAuthorityRequest(providerAuthorityGuid, msg);
                                } else {
                                    peer.sendCPCRequest(msg);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Exception verifying mount info!", e);
        } finally {
            log.info("DONE");
        }
    }

    private Collection<TargetComputerUsage> getExistingDestinationUsages() {
        List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();

        Collection<TargetComputerUsage> allUsages = existingModel.getTargetComputerUsages();
        for (TargetComputerUsage usage : allUsages) {
            Long destGuid = usage.getDestinationGuid();
            if (destGuid != null) {
                // A usage whose destination computer is missing from the model is skipped, because
                // its owner cannot be decided.
                Computer dest = existingModel.getComputer(destGuid);
                if (dest != null) {
                    Long usageProvAuthGuid = dest.getProviderAuthorityGuid();
                    boolean add = true;
                    // For example, a destination owned by provider 7 is excluded when the guid is
                    // null. It is included when the guid is 7, and excluded when the guid is 9.
                    if (providerAuthorityGuid == null) {
                        // we only want usages that do not have a provider owning the dest
                        if (usageProvAuthGuid != null) {
                            add = false;
                        }
                    } else {
                        // we only want usages whose dest is owned by the matching provider authority
                        if (usageProvAuthGuid == null) {
                            add = false;
                        } else if (!providerAuthorityGuid.equals(usageProvAuthGuid)) {
                            add = false;
                        }
                    }

                    if (add) {
                        usages.add(usage);
                    }
                }
            }
        }

        return usages;
    }

    private static TargetComputerUsage getMatchingUsage(TargetComputerUsage toMatch, Collection<TargetComputerUsage> targetComputerUsages) {
        for (TargetComputerUsage u : targetComputerUsages) {
            // The destination is compared with LangUtils.equals because either side may be null.
            // Only the first match is returned, so later duplicates are ignored.
            if (u.getSourceGuid() == toMatch.getSourceGuid()
                    && u.getTargetGuid() == toMatch.getTargetGuid()
                    && LangUtils.equals(u.getDestinationGuid(), toMatch.getDestinationGuid())) {
                return u;
            }
        }

        return null;
    }
}
