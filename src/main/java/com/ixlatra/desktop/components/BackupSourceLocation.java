/*
 * A Location that tracks a source and a target computer by guid and drives copy and move jobs
 * between them. setBackupComputers records the pair, clears the current job and sends a copy job
 * request. receiveMessage handles a CopyJobResponseMessage: it attaches any reported archives,
 * stores the job and warns the user when no job exists because the source is missing. submit
 * starts a move job for the stored pair, so setBackupComputers must run first to set both guids.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;

public class BackupSourceLocation extends Location {

    private Long sourceGuid;
    private Long targetGuid;

    public BackupSourceLocation(AppComposite parent) {
        super(parent, true);
    }

    public void setBackupComputers(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        // The job is cleared before the request goes out, so no earlier job stays shown while the
        // new response is pending.
        setJob(null);
        Services.getInstance().sendCopyJobRequest(sourceGuid, targetGuid, responseProxy);
    }

    public Long getSourceGuid() {
        return sourceGuid;
    }

    public Long getTargetGuid() {
        return targetGuid;
    }

    public void receiveMessage(CopyJobResponseMessage msg) {
        // process ArchiveProperties
        if (LangUtils.hasElements(msg.getArchiveProperties())) {
            // attach the destination even if it's a move of an archive to a target
            long myGuid = SocialNetworkModel.getInstance().getMyComputer().getGuid();
            // A child guid is passed only when the source is this computer, so the target's
            // archive is attached. Otherwise null is passed.
            Long childGuid = sourceGuid == myGuid ? targetGuid : null;
            ActionManager.run(new AttachArchiveAction(msg.getArchiveProperties(), childGuid));
        }
        // update job from message and update layout
        setJob(msg.getJob());

        // The warning appears only when the response carried no job and reported the source as
        // missing.
        if (getJob() == null && msg.isSourceMissing()) {
            // shouldn't attempt to move if whole source isn't in the archive
            String title = getString("warning.message.title");
            String msgText = getString("missingSource");
            String confirm = CPText.getString("Global.confirm");
            CPMessageBox mb = new CPMessageBox(getShell());
            mb.setTitle(title).setMessage(msgText).setButtonStyle(MessageBox.ButtonStyle.OK).setConfirm(confirm);
            mb.open();
        }
    }

    @Override
    protected void submit(String destination) {
        // start move job and update layout
        SourceManifestCopyJob job = new SourceManifestCopyJob(sourceGuid, targetGuid);
        // The job is set before the request is sent, so the layout reflects the move while it is
        // pending.
        setJob(job);
        Services.getInstance().sendMoveJobRequest(job, destination, responseProxy);
    }

}
