/*
 * Copies mount information from a new usage onto the existing usage with the same source and
 * target guids, and resets the social network date to 0. When the mount override computer is not
 * the target computer's node, the target computer takes the override's address, public address,
 * transport key and node guid. Other sources' usages of that target are moved to the old node
 * guid, and if any moved, a restore-only copy of the pre-change computer is added under that guid.
 * A missing usage, target computer or node guid ends the run early, and exceptions are only
 * logged.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.MountVersionTx;
import com.ixlatra.common.TargetComputerUsage;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class AdjustMountInfoCmd {
    private static final Logger log = LoggerFactory.getLogger(AdjustMountInfoCmd.class, "AdjustMountInfoCmd:: ");

    private final ServiceModel myModel;
    /**
     * Carries the source and target guids used for lookup plus the mount values to copy; it is
     * never stored in the model itself.
     */
    private final TargetComputerUsage newUsage;

    public AdjustMountInfoCmd(ServiceModel model, TargetComputerUsage newUsage) {
        myModel = model;
        this.newUsage = newUsage;
    }

    public void execute() {
        SocialNetworkModel social = myModel.getSocial();
        try {
            log.info("START, newUsage={}", newUsage);

            long sourceGuid = newUsage.getSourceGuid();
            long targetGuid = newUsage.getTargetGuid();
            //
            // 1) Find the original.
            final TargetComputerUsage usage = social.getTargetComputerUsages(sourceGuid, targetGuid);
            if (usage == null) {
                log.info("Original usage NOT FOUND!");
                return;
            }

            //
            // Set the mount info on the usage.
            final MountVersionTx mountVersionTx = newUsage.getMountVersionTx();
            final Computer overrideComputer = newUsage.getMountPeerOverride();
            usage.setMountVersionTx(mountVersionTx);
            // The stored usage is changed in place; newUsage is not added to the model.
            usage.setMountPeerOverride(overrideComputer);

            //
            // 2) Reset the social network date.
            log.info("Resetting social network date.");
            // This runs before the target computer lookup, so the early returns below still leave
            // the date reset.
            social.setSocialNetworkDate(0L);

            //
            // 3) Find the original peer and update the guid.
            Computer original = social.getComputer(newUsage.getTargetGuid());
            if (original == null) {
                log.info("Target computer NOT FOUND!");
                return;
            }
            final Long originalNodeGuid = original.getNodeGuid();
            if (originalNodeGuid == null) {
                // Without a node guid there is nothing to compare against, so computers and other
                // usages are left untouched.
                return;
            }

            // Example: override guid 7 and original node guid 7 means the same node, so nothing
            // further changes.
            if (overrideComputer.getGuid() != originalNodeGuid) {
                //
                // a) Save the original.
                final Computer originalClone = (Computer) Serializer.copy(original);

                //
                // b) Update the original.
                original.setAddress(overrideComputer.getFullAddress());
                original.setPublicAddress(overrideComputer.getPublicAddress());
                original.setTransportPublicKey(overrideComputer.getTransportPublicKey());
                original.setNodeGuid(overrideComputer.getGuid());

                //
                // c) Find all the other sources' usages that refer to this
                // target guid and change them to the original node guid.
                boolean foundOthers = false;
                for (TargetComputerUsage u : social.getTargetComputerUsages()) {
                    if (u.getSourceGuid() != sourceGuid) {
                        if (u.getTargetGuid() == targetGuid) {
                            foundOthers = true;
                            // Only other sources are moved; the current source keeps targetGuid,
                            // whose computer now carries the override's identity.
                            u.setTargetGuid(originalNodeGuid);
                        }
                    }
                }

                //
                // d) Add the original by its correct guid.
                if (foundOthers) {
                    // The copy is re-keyed to the old node guid so the usages moved in step c find
                    // a computer under that guid.
                    originalClone.setGuid(originalNodeGuid);

                    // make the computer available only as a restore server
                    originalClone.setRestoreServer(true);
                    originalClone.setAvailableTarget(false);
                    originalClone.setTarget(false);

                    log.info("Adding special restore server. {}", originalClone);
                    social.addSpecialComputer(originalClone);
                }
            } else {
                //
                // Same node.
                log.info("Original node is the same as the override. Done.");
            }

        } catch (Exception e) {
            log.warn("Exception adjusting for mount info!", e);
        } finally {
            log.info("DONE");
        }
    }
}
