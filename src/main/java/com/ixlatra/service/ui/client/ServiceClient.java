/*
 * Wraps each UI action as a service message and hands it to the messaging layer inherited from
 * UIClient, so every public method here only builds and sends a message and none waits for a
 * result. Methods that call sendMessage pass only the message, while those that call sendRequest
 * also hand over a receiver or requestor, and in some cases a context, alongside it. Several query
 * methods first fill a BackupQueryData from their arguments and wrap that. stop sends a final
 * exiting notice and closes the server session before the inherited shutdown runs.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.ui.UIInfoUtility;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.ChangePasswordMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetMigrationStatusRequestMessage;
import com.ixlatra.service.ui.message.GetRestoreStatsMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.GetSourceBackupStatsMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StopServiceMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.shell.ShellFolder;

/**
 * <p>
 * Client a UI uses to send requests and commands to the CP Service. Responses arrive asynchronously.
 * </p>
 */
public class ServiceClient extends UIClient {

    private static final Logger log = LoggerFactory.getLogger(ServiceClient.class);

    public ServiceClient(String appCode, IClientReceiver reciever, ILocation location) {
        super(appCode, reciever, location);
    }

    public ServiceClient(String appCode, IMessageProvider provider, IClientReceiver receiver, ILocation location) {
        super(appCode, provider, receiver, location);
    }

    @Override
    public void stop() {
        // Only an open session gets the exiting notice; a session that exists but is already
        // closed is still closed again before super.stop runs.
        if (serverSession != null) {
            if (!serverSession.isClosed()) {
                // Notify the service that the UI is exiting
                sendMessage(new ExitingMessage());
                try {
                    // Pauses 500 ms so the exiting message has time to go out before the session
                    // is closed. An interrupt cuts the wait short and is swallowed, and the
                    // thread's interrupt status stays cleared because sleep clears it when it
                    // throws.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            serverSession.close();
        }
        super.stop();
    }

    /**
     * Collects the app code, the connection token from UIInfoUtility, the OS user name, the user
     * home and, on Windows only, the desktop folder path, then sends them in one status query. On
     * other systems the desktop folder is sent as an empty string.
     */
    public void getApplicationStatus() {
        String appCode = getAppCode();
        String authToken = UIInfoUtility.getUIConnectionDetails().getToken();
        String username = SystemProperties.getOptional("user.name");
        String userHome = SystemProperties.getUserHome();
        String desktopFolder = SystemProperties.isOs(Os.Windows) ? ShellFolder.DESKTOP.getAbsolutePath() : "";
        log.info("Getting initial application state for " + appCode + ", username=" + username + ", userHome=" + userHome
            + ", desktopFolder=" + desktopFolder);
        sendMessage(new StatusQueryMessage(appCode, authToken, username, userHome, desktopFolder));
    }

    public void sendCommand(String command, Object receiver, Object context) {
        // The command text is wrapped as is; receiver and context go to sendRequest beside the
        // message rather than into it.
        sendRequest(new CommandMessage(command), receiver, context);
    }

    public void getChildrenPaths(long backupSetId, PathSelectionRules rules, Path parentPath, int startIndex, int batchSize, Object receiver,
            Object context) {
        // startIndex and batchSize are copied into the message unchanged; no range check is done
        // here.
        sendRequest(new GetChildrenPathsMessage(backupSetId, rules, parentPath, startIndex, batchSize), receiver, context);
    }

    public void getAllVersions(long sourceId, long targetId, FileId fileId) {
        // Builds the query with a timestamp of 0 and includeDeleted set to true, since the caller
        // gives neither.
        sendMessage(new GetAllVersionsMessage(new BackupQueryData(sourceId, targetId, fileId, 0, true)));
    }

    public void getChildrenFileVersions(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted, FileId batchLastFileId,
                                        int batchSize) {
        // batchLastFileId and batchSize travel inside the query data rather than on the message
        // itself.
        sendMessage(new GetChildrenFileVersionsMessage(new BackupQueryData(sourceId, targetId, fileId, timestamp, includeDeleted, batchLastFileId,
            batchSize)));
    }

    public void getAlerts() {
        sendMessage(new AlertRequestMessage());
    }

    public void resumeSystem() {
        sendMessage(new ResumeSystemMessage());
    }

    public void controlRestore(long restoreId, ControlRestoreMessage.Action action) {
        sendMessage(new ControlRestoreMessage(restoreId, action));
    }

    public void getFileContents(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
        sendMessage(new GetFileContentsMessage(new BackupQueryData(sourceId, targetId, fileId, timestamp, includeDeleted)));
    }

    public void fileContentsInterrupt(long sourceId, long targetId, FileId fileId) {
        // Sends the same message type as getFileContents, but the query uses the four-argument
        // BackupQueryData constructor with true and carries no timestamp or includeDeleted flag.
        sendMessage(new GetFileContentsMessage(new BackupQueryData(sourceId, targetId, fileId, true)));
    }

    public void addRestore(RestoreJob job, Object requestor) {
        sendRequest(new AddRestoreMessage(job), requestor);
    }

    public void searchFileVersions(long sourceId, long targetId, String searchRegex, long timestamp, boolean includeDeleted,
                                   FileId batchLastFileId, int batchSize, byte[] privateKey, boolean searchFullPath) {
        // The query carries FileId.NULL_ID in place of a file id, while the regex, privateKey and
        // searchFullPath flag are set on the message outside the query data.
        sendMessage(new SearchFileVersionsMessage(new BackupQueryData(sourceId, targetId, FileId.NULL_ID, timestamp, includeDeleted, batchLastFileId,
            batchSize), searchRegex, privateKey, searchFullPath));
    }

    public void getRootPaths(Long backupSetId, PathSelectionRules rules, IMessageReceiver receiver) {
        sendRequest(new GetRootPathsMessage(backupSetId, rules), receiver);
    }

    public void getFreeSpace(Path targetPath) {
        sendMessage(new GetFreeSpaceMessage(targetPath));
    }

    public void getScanStats(Long backupSetId) {
        sendMessage(new GetScanStatsMessage(backupSetId));
    }

    public void getBackupStats() {
        // Uses 0 as the target id; the one-argument overload below sends the caller's id instead.
        sendMessage(new GetBackupStatsMessage(0));
    }

    public void getBackupStats(long targetId) {
        sendMessage(new GetBackupStatsMessage(targetId));
    }

    public void getRestoreStats(long sourceId, long targetId) {
        sendMessage(new GetRestoreStatsMessage(sourceId, targetId));
    }

    public void getSourceBackupStats() {
        // Uses 0 as the source id; the overload below sends the caller's id instead.
        sendMessage(new GetSourceBackupStatsMessage(0));
    }

    public void getSourceBackupStats(long sourceId) {
        sendMessage(new GetSourceBackupStatsMessage(sourceId));
    }

    public void removeAlert(String alertId) {
        sendMessage(new AlertRemoveMessage(alertId));
    }

    public void changePassword(String curretPassword, String newPassword) {
        final ChangePasswordMessage message = new ChangePasswordMessage();
        // The current password argument is stored through setCurrentPasswordHash exactly as given;
        // nothing in this method hashes it.
        message.setCurrentPasswordHash(curretPassword);
        message.setNewPassword(newPassword);
        sendMessage(message);
    }

    public void getComputers(boolean includeEvents) {
        sendMessage(new GetComputersMessage(includeEvents));
    }

    public void getRestoreJobs() {
        sendMessage(new RestoreJobsRequestMessage());
    }

    public void getMigrationStatus() {
        sendMessage(new GetMigrationStatusRequestMessage());
    }

    public void getHistoryLogFile() {
        sendMessage(new GetHistoryLogMessage());
    }

    public void pauseSystem(int minutes) {
        sendMessage(new PauseSystemMessage(minutes));
    }

    public void getBackupStatsSummary() {
        sendMessage(new GetBackupStatsSummaryMessage());
    }

    public void exiting() {
        // Sends the same notice as stop but leaves the session open and the client running.
        sendMessage(new ExitingMessage());
    }

    public void stopService() {
        sendMessage(new StopServiceMessage());
    }

    public void pauseBackup(long guid, Long backupSetId, long resumeTime) {
        // backupSetId is unboxed with longValue, so passing null throws NullPointerException
        // before anything is sent.
        sendMessage(new PauseBackupMessage(guid, backupSetId.longValue(), resumeTime));
    }

    public void getConfig() {
        // Passes null as the requestor, unlike updateConfig, which names one.
        sendRequest(new GetConfigRequestMessage(), null);
    }

    public void updateConfig(ServiceConfig serviceConfig, Object requestor) {
        sendRequest(new UpdateConfigRequestMessage(serviceConfig), requestor);
    }

    public void ping(String msg) {
        // Like getConfig, passes null as the requestor.
        sendRequest(new PingRequestMessage(msg), null);
    }

}
