/*
 * Walks the service model's restore queue and, for each push restore job that is neither completed
 * nor canceled, makes sure the job's target computer and a source-to-target usage exist in the
 * social network model. It then points the job at the resolved target guid. execute drives the
 * loop and ORs together the results of adjustPushRestore, which uses getExisting to match the
 * job's computer to one already known by node guid or destination guid. A true result means at
 * least one computer, usage or job target was added or changed.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.restore.PushRestoreJob;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Mark the target computer of each pending push restore as a special computer
 * and add a special usage for it.
 */
public class AddPushRestoreComputersCmd {
    private static final Logger log = LoggerFactory.getLogger(AddPushRestoreComputersCmd.class,
        "PUSH:: AddPushRestoreComputersCmd:: ");

    private final ServiceModel myModel;

    public AddPushRestoreComputersCmd(ServiceModel model) {
        myModel = model;
    }

    public boolean execute() {
        boolean notify = false;
        try {
            for (RestoreJob rj : myModel.getRestoreQueue().list()) {
                if (rj instanceof PushRestoreJob) {
                    if (!rj.isCompleted() && !rj.isCanceled()) {
                        // The |= keeps notify true once any job reports a change, even if later
                        // jobs report none.
                        notify |= adjustPushRestore((PushRestoreJob) rj);
                    }
                }
            }
        } catch (Exception e) {
            // Jobs adjusted before the exception keep their changes, and the notify value gathered
            // up to that point is still returned.
            log.warn("Exception adding push restore computers!", e);
        }
        return notify;
    }

    private boolean adjustPushRestore(PushRestoreJob rj) {
        boolean notify = false;
        SocialNetworkModel social = myModel.getSocial();
        Computer peer = rj.getTargetComputer();
        //
        // 1) Add the special peer to our social model.
        Computer existingPeer = getExisting(peer);
        if (existingPeer == null) {
            log.info("Adding special push restore computer. {}", peer);
            social.addSpecialComputer(peer);
            // With no match, the job's own computer is the one whose guid the usage below is built
            // on.
            existingPeer = peer;
            notify = true;
        }

        //
        // 2) Create a special push restore usage.
        long sourceId = rj.getSourceId();
        // The guid comes from the matched computer, which can differ from the job's target when
        // getExisting matched through the destination guid; step 3 relies on that difference.
        long targetId = existingPeer.getGuid();
        TargetComputerUsage usage = social.getTargetComputerUsages(sourceId, targetId);
        if (usage == null) {
            usage = new TargetComputerUsage(sourceId, targetId);
            // The destination guid is taken from the job's computer, not from the matched one.
            usage.setDestinationGuid(peer.getDestinationGuid());
            log.info("Adding special push restore usage. {}", usage);
            social.addSpecialTargetComputerUsage(usage);

            // The hash strategy version is recorded only when the usage is newly created, keyed by
            // the same source and target pair.
            HashStrategyHandler.setHashStrategyVersionForBackupId(new BackupId(sourceId, targetId),
                rj.getPushRestorePacket().getHashStrategyVersion());
            notify = true;
        }

        //
        // 3) Override the RestoreJob target guid if necessary.
        if (targetId != rj.getTargetId()) {
            log.info("Overriding target guid. {}", rj);
            // Example: the job targets guid 10 but the match found computer 12, so the job is
            // rewritten to 12 and notify becomes true.
            rj.overrideTargetId(targetId);
            notify = true;
        }

        return notify;
    }

    /**
     * Return an existing peer that matches if we have one.
     */
    private Computer getExisting(Computer peer) {
        Long nodeGuid = peer.getNodeGuid();
        Long destinationGuid = peer.getDestinationGuid();
        Computer existing = null;
        SocialNetworkModel social = myModel.getSocial();
        // The first lookup uses the node guid directly; a hit there skips the destination guid
        // check.
        if (nodeGuid != null) {
            existing = social.getComputer(nodeGuid);
        }
        if ((existing == null) && (destinationGuid != null)) {
            Computer dest = social.getComputer(destinationGuid);
            if (dest != null) {
                // A null peer node guid never matches here, so such a peer can only match by
                // location.
                boolean nodeGuidMatch = (dest.getNodeGuid() != null && dest.getNodeGuid().equals(nodeGuid));
                boolean locationMatch = dest.getLocation().equals(peer.getLocation());
                // Example: peer has no node guid and destination guid 5, and computer 5 has the
                // same location, so computer 5 is returned.
                if (nodeGuidMatch || locationMatch) {
                    existing = dest;
                }
            }
        }
        return existing;
    }
}
