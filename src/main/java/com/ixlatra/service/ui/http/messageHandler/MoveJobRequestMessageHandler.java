/*
 * Rewrites a move-job request so it carries a fresh SourceManifestCopyJob. The new job is built
 * from only the source and target GUIDs of the incoming job.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.renrilin.messaging.IMessage;

public class MoveJobRequestMessageHandler implements IRequestMessageHandler {

    @Override
    public void handle(final IMessage request, final CPService app) {
        final MoveJobRequestMessage msg = (MoveJobRequestMessage) request;
        final long srcGuid = msg.getJob().getSourceGuid();
        final long tgtGuid = msg.getJob().getTargetGuid();
        // Any other state on the incoming job is dropped, because only the two GUIDs are copied
        // into the new job.
        final SourceManifestCopyJob newJob = new SourceManifestCopyJob(srcGuid, tgtGuid);
        msg.setJob(newJob);
    }
}
