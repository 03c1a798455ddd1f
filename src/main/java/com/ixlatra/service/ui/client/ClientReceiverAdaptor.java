/*
 * Gives every client callback an empty default, so a receiver overrides only the events it needs,
 * as the connection check does for connected and the status reply. It implements the three
 * IClientReceiver methods and adds one receiveMessage overload for each concrete message type.
 * Because these are overloads, Java picks which one runs at compile time from the argument's
 * declared type: a call made with an IMessage reference reaches receiveMessage(IMessage), and a
 * typed overload runs only for a call whose argument has that static type.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RegisterResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ui.IClientReceiver;

public class ClientReceiverAdaptor implements IClientReceiver {
    /**
     * Does nothing by default; a receiver that must act once the link is up, such as sending a
     * request, overrides it.
     */
    @Override
    public void connected() {
    }

    /**
     * Empty, so a dropped connection goes unnoticed unless a subclass overrides this.
     */
    @Override
    public void disconnected() {
    }

    /**
     * The generic entry does nothing and does not forward to the typed overloads below, so a
     * subclass that wants typed handling must override the typed method its caller actually
     * invokes.
     */
    @Override
    public void receiveMessage(IMessage message) {
    }

    public void receiveMessage(GetRootPathsResponseMessage message) {
    }

    public void receiveMessage(GetFreeSpaceResponseMessage message) {
    }

    /**
     * Scan and restore each have started, stopped and stats overloads; backup has these plus
     * completed, so a finished backup and a stopped one reach different handlers.
     */
    public void receiveMessage(ScanStartedMessage message) {
    }

    public void receiveMessage(ScanStoppedMessage message) {
    }

    public void receiveMessage(ScanStatsMessage message) {
    }

    public void receiveMessage(AlertListMessage message) {
    }

    public void receiveMessage(BackupStartedMessage message) {
    }

    public void receiveMessage(BackupStoppedMessage message) {
    }

    public void receiveMessage(BackupCompletedMessage message) {
    }

    public void receiveMessage(BackupStatsMessage message) {
    }

    public void receiveMessage(SourceBackupStatsMessage message) {
    }

    public void receiveMessage(GetChildrenPathsResultMessage message) {
    }

    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
    }

    public void receiveMessage(GetAllVersionsResultMessage message) {
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
    }

    public void receiveMessage(SearchFileVersionsResultMessage message) {
    }

    public void receiveMessage(RestoreStartedMessage message) {
    }

    public void receiveMessage(RestoreStoppedMessage message) {
    }

    public void receiveMessage(RestoreStatsMessage message) {
    }

    /**
     * The connection-check receiver overrides this one and treats the reply as a successful check.
     */
    public void receiveMessage(StatusResponseMessage message) {
    }

    public void receiveMessage(RegisterResultMessage message) {
    }

    public void receiveMessage(ComputerConnectedMessage message) {
    }

    public void receiveMessage(ComputerDisconnectedMessage message) {
    }

    public void receiveMessage(ComputersMessage message) {
    }

    public void receiveMessage(TargetComputerUsagesMessage message) {
    }

    public void receiveMessage(GetHistoryLogResponseMessage message) {
    }

    public void receiveMessage(BackupStatsSummaryMessage message) {
    }

    public void receiveMessage(LoginResponseMessage message) {
    }

    public void receiveMessage(ActionCompletedMessage message) {
    }

    public void receiveMessage(UpdateLicenseMessage message) {
    }

    /**
     * A shutdown message is ignored by default; a receiver has to override this to act on it.
     */
    public void receiveMessage(ShutdownMessage message) {
    }

    public void receiveMessage(UsersMessage message) {
    }

    public void receiveMessage(RemoveFriendResponseMessage msg) {
    }

    public void receiveMessage(SaveFriendResponseMessage msg) {
    }

    public void receiveMessage(AccountResponseMessage msg) {
    }

    public void receiveMessage(GetConfigResponseMessage msg) {
    }

    public void receiveMessage(UpdateConfigResponseMessage msg) {
    }

    public void receiveMessage(AddRestoreResponseMessage msg) {
    }

    public void receiveMessage(PingResponseMessage msg) {
    }

    public void receiveMessage(SaveDestinationResponseMessage msg) {
    }

    public void receiveMessage(RestoreJobsResponseMessage msg) {
    }

    /**
     * Any overload added here should stay empty, since its body would run for every receiver that
     * does not override it.
     */
    public void receiveMessage(CopyJobResponseMessage msg) {
    }

}
