package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Determines whether an updated social network contains a storage server used as a target that the existing model is
 * not yet using as a target.
 */
public class UsingNewStorageNodesCmd {

    private static final Logger log = LoggerFactory.getLogger(UsingNewStorageNodesCmd.class, "UsingNewStorageNodesCmd:: ");

    private final SocialNetworkModel existingModel;
    private final Collection<Computer> incomingTargetComputers;

    public UsingNewStorageNodesCmd(SocialNetworkModel existingModel, Collection<Computer> incomingTargetComputers) {
        this.existingModel = existingModel;
        this.incomingTargetComputers = incomingTargetComputers;
    }

    /**
     * Returns true if there are new storage servers that are being used that weren't being used, otherwise, false.
     */
    public boolean execute() {
        // Any exception is logged and treated as no new storage server.
        try {
            log.info("START");
            final Set<Long> guidsInUse = getStorageServerGuidsInUse();

            // any incoming target storage server not already in use is new
            for (Computer c : incomingTargetComputers) {
                if (c.isStorageServer() && c.isTarget()) {
                    boolean inUse = guidsInUse.contains(c.getGuid());
                    if (!inUse) {
                        log.info("New storage server being used. {}", c);
                        return true;
                    }
                }
            }

            return false;
        } catch (Exception e) {
            log.warn("Exception getting new storage servers!", e);
            return false;
        } finally {
            log.info("DONE");
        }
    }

    /**
     * Only storage servers that are already targets in the existing model count as in use.
     */
    private Set<Long> getStorageServerGuidsInUse() {
        final Set<Long> guids = new HashSet<Long>();
        for (Computer c : existingModel.getComputers()) {
            if (c.isStorageServer() && c.isTarget()) {
                guids.add(c.getGuid());
            }
        }
        return guids;
    }

}
