package com.ixlatra.service.ui;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ComputerConfigSet;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.cpc.message.CPCAccountMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendDestinationRequestMessage;
import com.ixlatra.common.cpc.message.CPCAddFriendRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendMessage;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCResetBackupCodeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveFriendMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSetupTwitterRequestMessage;
import com.ixlatra.common.cpc.message.CPCSsoAuthInitiateRequestMessage;
import com.ixlatra.common.cpc.message.CPCTwitterRequestMessage;
import com.ixlatra.common.cpc.message.CPCUserComputerUsagesRequestMessage;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyRequestMessage;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.CpsProperty;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.migration.IMigrationRestoreService;
import com.ixlatra.service.migration.MigrationUtils;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.UIRequestToCPCThread;
import com.ixlatra.service.ui.http.HttpSession;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UIRestServer;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.AddFriendRequestMessage;
import com.ixlatra.service.ui.message.AddFriendResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.AppStateMessage;
import com.ixlatra.service.ui.message.AppStateRequestMessage;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;
import com.ixlatra.service.ui.message.ApplicationStatusMessageBuilder;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveResponseMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ChangeArchivePasswordRequestMessage;
import com.ixlatra.service.ui.message.ChangeArchiveQuestionRequestMessage;
import com.ixlatra.service.ui.message.ChangePasswordMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.CommandResponseMessage;
import com.ixlatra.service.ui.message.CommandTrayRequestMessage;
import com.ixlatra.service.ui.message.CommandTrayResponseMessage;
import com.ixlatra.service.ui.message.ComputerConnectRequestMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ConnectionDiscoveryStatusMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CopyJobCancelRequestMessage;
import com.ixlatra.service.ui.message.CopyJobRequestMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.DeleteArchiveRequestMessage;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.FindArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetMigrationStatusRequestMessage;
import com.ixlatra.service.ui.message.GetMigrationStatusResponseMessage;
import com.ixlatra.service.ui.message.GetRestoreStatsMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.GetSourceBackupStatsMessage;
import com.ixlatra.service.ui.message.IServiceResponseMessage;
import com.ixlatra.service.ui.message.LoadRemotePathRequestMessage;
import com.ixlatra.service.ui.message.LoadRemotePathResponseMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.MigrationImportStartedMessage;
import com.ixlatra.service.ui.message.MigrationImportStoppedMessage;
import com.ixlatra.service.ui.message.MigrationRestoreRequestMessage;
import com.ixlatra.service.ui.message.MigrationRestoreResponseMessage;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.ixlatra.service.ui.message.NetworkInterfacesRequestMessage;
import com.ixlatra.service.ui.message.NetworkInterfacesResponseMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.ReplaceDeviceRequestMessage;
import com.ixlatra.service.ui.message.ReplaceDeviceResponseMessage;
import com.ixlatra.service.ui.message.ResetArchivePasswordRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestorePrivateKeyRequest;
import com.ixlatra.service.ui.message.RestorePrivateKeyResponse;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SendNotificationRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterResponseMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SimpleRequestMessage;
import com.ixlatra.service.ui.message.SimpleResponseMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.SsoAuthFinalizeMessage;
import com.ixlatra.service.ui.message.SsoAuthInitiateRequestMessage;
import com.ixlatra.service.ui.message.SsoAuthInitiateResponseMessage;
import com.ixlatra.service.ui.message.StatsMessage;
import com.ixlatra.service.ui.message.StatsRequestMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.StopServiceMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UpgradingMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UserActivityMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesRequestMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesResponseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.ixlatra.service.ui.message.WirelessNetworksRequestMessage;
import com.ixlatra.service.ui.message.WirelessNetworksResponseMessage;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.ui.IServerReceiver;
import com.renrilin.messaging.ui.UIServer;
import com.renrilin.messaging.ui.UISession;
import com.renrilin.os.RootPaths;
import com.renrilin.os.file.RemotePath;
import com.renrilin.security.LoginAttemptMonitor;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileFilter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The service's end of the UI link: a message server on the UI socket for the desktop, the
 * console and the tray, and the HTTPS REST server one port up. Requests are dispatched by type to
 * the receiveMessage methods below, which hand the work to the Authorizer, the backup and peer
 * controllers, the authority and the CliExecutor; the send methods push replies and events to the
 * connected sessions.
 */
public class UIController implements IServerReceiver, IModelObserver {
    private static final Logger log = LoggerFactory.getLogger(UIController.class);

    private final CPService app;
    private final LoginAttemptMonitor loginMonitor;
    private final UIServer server;
    private final HttpTokenAuthorizer httpTokenAuthorizer;
    private final Set<HttpSession> httpSessions = new CopyOnWriteArraySet<HttpSession>();
    private UIRestServer restServer;

    public UIController(CPService app, ILocation location, LoginAttemptMonitor loginMonitor) {
        this.app = app;
        this.loginMonitor = loginMonitor;
        this.server = new UIServer(null, this, location);
        this.httpTokenAuthorizer = new HttpTokenAuthorizer(this, app.getConfig().serviceUI, app.getModel());
        addObservers();
    }

    public void start() throws Exception {
        this.server.start();
        log.info("UI LISTENING on {}", getLocation().getFullAddress());
        this.restServer = new UIRestServer(this.app, this);
        this.restServer.start();
        final long connectCheck = this.app.getConfig().serviceUI.connectCheck.getValue();
        if (connectCheck > 0) {
            new Timer("UIConnectCheck", true).schedule(new UIConnectCheckTimerTask(getLocation()), connectCheck, connectCheck);
        }
    }

    /**
     * Tells the UIs that the service is shutting down, then closes both servers.
     */
    public void stop() {
        sendBroadcast(new ShutdownMessage());
        this.server.stop();
        if (this.restServer != null) {
            try {
                this.restServer.stop();
            } catch (Exception e) {
                log.warn("Unable to stop the HTTP server. " + e, e);
            }
        }
    }

    /**
     * Observes the models whose changes the UIs show; called again when a deauthorize replaces the
     * model.
     */
    public void addObservers() {
        final ServiceModel model = this.app.getModel();
        model.getSocial().addObserver(this);
        model.getAlerts().addObserver(this);
        model.getRestoreQueue().addObserver(this);
    }

    @Override
    public void modelChanged(Model model) {
        if (model instanceof SocialNetworkModel) {
            sendComputers(null);
        } else if (model instanceof AlertModel) {
            sendBroadcast(buildAlertList());
        } else if (model instanceof RestoreJobQueue) {
            sendBroadcast(buildRestoreJobs());
        }
    }

    public ILocation getLocation() {
        return this.server.getLocation();
    }

    public LoginAttemptMonitor getLoginMonitor() {
        return this.loginMonitor;
    }

    public HttpTokenAuthorizer getHttpTokenAuthorizer() {
        return this.httpTokenAuthorizer;
    }

    public void clearHttpAuthTokens() {
        this.httpTokenAuthorizer.clearTokens();
    }

    public boolean isHttpAuthDisabled() {
        return CpsProperty.HttpServer.DISABLED.getValue();
    }

    /**
     * Tokens are kept and reused only while auto login holds a password hash.
     */
    public boolean isAllowAutoLogin() {
        return this.app.getConfig().serviceUI.autoLogin.getValue()
                && LangUtils.hasValue(this.app.getConfig().serviceUI.autoLoginPasswordHash.getValue());
    }

    public boolean isConnected(String appCode) {
        return this.server.isConnected(appCode);
    }

    public Session getSession(long sessionId) {
        for (HttpSession session : this.httpSessions) {
            if (session.getSessionId() == sessionId) {
                return session;
            }
        }
        return this.server.getSession(sessionId);
    }

    public void connectHttp(HttpSession session) {
        this.httpSessions.add(session);
    }

    public void disconnectHttp(HttpSession session) {
        this.httpSessions.remove(session);
    }

    // SENDING

    public void sendMessage(IMessage request, IMessage response) {
        if (request != null) {
            sendResponse(request, response);
        } else {
            sendBroadcast(response);
        }
    }

    public void sendResponse(IMessage request, IMessage response) {
        this.server.sendResponse(request, response);
    }

    public void sendMessage(long sessionId, IMessage message) {
        final Session session = getSession(sessionId);
        if (session instanceof HttpSession) {
            sendHttp((HttpSession) session, message);
        } else {
            this.server.sendMessage(sessionId, message);
        }
    }

    public void sendBroadcast(IMessage message) {
        this.server.sendBroadcast(message);
        for (HttpSession session : this.httpSessions) {
            sendHttp(session, message);
        }
    }

    private void sendHttp(HttpSession session, IMessage message) {
        final Class<?> type = (Class<?>) session.get(UISession.Property.MESSAGE_TYPE_KEY);
        if (type != null && type.isInstance(message)) {
            try {
                session.sendMessage(message);
            } catch (Exception e) {
                log.debug("Unable to send {} to HTTP session {}. {}", message.getClass().getSimpleName(), session, e.toString());
            }
        }
    }

    public static void logUserActionResponse(IServiceResponseMessage response) {
        log.info("UserActionResponse: {}", response);
    }

    public ApplicationStatusMessage buildApplicationStatusMessage() {
        return new ApplicationStatusMessageBuilder(this.app.getIdentityInfo(), this.app.getMyUser(), this.app.getModel(),
                this.app.getConfig(), RootPaths.getMacRootVolumeName()).build();
    }

    public void sendComputerLicense(boolean updateConfigPassword) {
        sendBroadcast(buildLicenseMessage(updateConfigPassword));
    }

    private UpdateLicenseMessage buildLicenseMessage(boolean updateConfigPassword) {
        final ServiceModel model = this.app.getModel();
        final User user = this.app.getMyUser();
        final UpdateLicenseMessage msg = new UpdateLicenseMessage();
        // getLicense never returns null; the UI is sent a license only when the model holds one.
        msg.setLicense(model.isLicense() ? model.getLicense() : null);
        msg.setAuthenticated(model.isAuthenticated());
        msg.setUsername(user != null ? user.getUsername() : null);
        msg.setPassword(this.app.getIdentityInfo().getOfflinePasswordHash());
        msg.setUpdateConfigPassword(updateConfigPassword);
        final SecurityKeyType type = model.getSecurityKeyType();
        msg.setSecurityKey(type, model.dataKeyExists(), model.getSecureDataKey() != null, model.getSecureDataKeyQA(),
                type == SecurityKeyType.CustomKey ? model.getDataKey() : null);
        msg.setAuthorizeRules(model.getAuthRules());
        msg.setBlocked(user != null && user.isBlocked());
        msg.setReauthorizeError(model.getAppState().getReauthorizeError());
        return msg;
    }

    public void sendConfigResponse(IMessage request) {
        final GetConfigResponseMessage msg = new GetConfigResponseMessage();
        try {
            msg.setConfigXml(this.app.getConfig().toXmlString());
        } catch (Exception e) {
            log.warn("Unable to write the config as XML. " + e, e);
            msg.addError(CPErrors.Global.SYSTEM);
        }
        final ServiceModel model = this.app.getModel();
        msg.setAdFeedUrl(model.getAdFeedUrl());
        msg.setTwitterConsumer(model.getTwitterConsumerKey(), model.getTwitterConsumerSecret());
        msg.setSenderEmail(model.getSenderEmail());
        sendMessage(request, msg);
    }

    public void sendAppStateToTray() {
        sendBroadcast(AppStateMessage.buildMessage(this.app));
    }

    public void sendUpgradingMessage(long version, long buildNumber) {
        sendBroadcast(new UpgradingMessage(String.valueOf(version), String.valueOf(buildNumber)));
    }

    public void sendComputerConnected(long guid, boolean blacklisted) {
        sendBroadcast(new ComputerConnectedMessage(guid, blacklisted));
    }

    public void sendComputerDisconnected(long guid, IComputer.DisconnectedCode code, long nextRetryTime) {
        sendBroadcast(new ComputerDisconnectedMessage(guid, code, nextRetryTime));
    }

    public void sendConnectionDiscoveryStatus(IMessage request, ConnectionDiscoveryStatus status) {
        sendMessage(request, new ConnectionDiscoveryStatusMessage(status));
    }

    public void sendSsoAuthFinalize(String authToken, String username, String firstName, String lastName) {
        sendBroadcast(new SsoAuthFinalizeMessage(authToken, username, firstName, lastName));
    }

    public void sendMigrationImportStarted(Enum error) {
        final MigrationImportStartedMessage msg = new MigrationImportStartedMessage();
        if (error != null) {
            msg.addError(error);
        }
        sendBroadcast(msg);
    }

    public void sendMigrationImportStopped(Enum error) {
        final MigrationImportStoppedMessage msg = new MigrationImportStoppedMessage();
        if (error != null) {
            msg.addError(error);
        }
        sendBroadcast(msg);
    }

    /**
     * Only the Windows tray answers a proxy URL request, and no such tray is part of this build.
     */
    public boolean sendProxyURLRequest() {
        return false;
    }

    public void sendBackupStatsSummary() {
        sendBroadcast(new BackupStatsSummaryMessage(getBackup().getBackupStatsSummary()));
    }

    public void sendBackupStats(IMessage request, BackupEntity entity) {
        if (entity instanceof BackupClient) {
            sendMessage(request, new BackupStatsMessage(entity.getStats()));
        } else if (entity instanceof BackupServer) {
            sendMessage(request, new SourceBackupStatsMessage(entity.getStats()));
        }
    }

    public void sendAllBackupStats() {
        for (BackupClient target : getBackup().getBackupClients()) {
            sendBackupStats(null, target);
        }
        for (BackupServer source : getBackup().getBackupServers()) {
            sendBackupStats(null, source);
        }
    }

    public void sendScanStarted(Long backupSetId) {
        sendBroadcast(new ScanStartedMessage(getBackup().getBackupSetsManager().getScanStats(backupSetId)));
    }

    public void sendScanStopped(Long backupSetId) {
        sendBroadcast(new ScanStoppedMessage(getBackup().getBackupSetsManager().getScanStats(backupSetId)));
    }

    public void sendBackupStarted(BackupEntity entity) {
        sendBroadcast(new BackupStartedMessage(entity.getSourceId(), entity.getTargetId(), entity instanceof BackupClient));
    }

    public void sendBackupCompleted(BackupEntity entity) {
        sendBroadcast(new BackupCompletedMessage(entity.getSourceId(), entity.getTargetId(), entity instanceof BackupClient));
    }

    public void sendBackupStopped(BackupEntity entity) {
        sendBroadcast(new BackupStoppedMessage(entity.getSourceId(), entity.getTargetId(), entity instanceof BackupClient));
    }

    public void sendRestoreStarted(BackupEntity entity) {
        sendBroadcast(new RestoreStartedMessage(entity.getSourceId(), entity.getTargetId(), entity instanceof BackupClient));
    }

    public void sendRestoreStopped(BackupEntity entity, RestoreStats stats, RestoreJob job) {
        sendBroadcast(new RestoreStoppedMessage(entity.getSourceId(), entity.getTargetId(), stats, job));
    }

    /**
     * A batch that is not done names the last file sent, where the next batch begins.
     */
    public void sendChildrenFileVersions(BackupQueryData query, SecureFileVersionSet set, boolean done) {
        final int size = set.size();
        final FileId next = (done || size == 0) ? null : set.getFileVersions().get(size - 1).getFileId();
        sendBroadcast(new GetChildrenFileVersionsResultMessage(query, set, next));
    }

    public void sendAllVersions(BackupQueryData query, VersionSet versions) {
        sendBroadcast(new GetAllVersionsResultMessage(query, versions));
    }

    public void sendSearchFileVersions(BackupQueryData query, SecureFileVersionSet set, boolean done) {
        sendBroadcast(new SearchFileVersionsResultMessage(query, set, done));
    }

    public void sendFileContents(BackupQueryData query, FileContents contents) {
        sendBroadcast(new GetFileContentsResultMessage(query, contents));
    }

    private void sendComputers(IMessage request) {
        final SocialNetworkModel social = this.app.getModel().getSocial();
        final User user = this.app.getMyUser();
        sendMessage(request, new UsersMessage(user != null ? user.getUserId() : 0, social.getUsers()));
        sendMessage(request, new ComputersMessage(social.getComputers(), true));
        sendMessage(request, new TargetComputerUsagesMessage(social.getTargetComputerUsages()));
    }

    private AlertListMessage buildAlertList() {
        final AlertModel alerts = this.app.getModel().getAlerts();
        return new AlertListMessage(alerts.list(), alerts.isNewAlert());
    }

    private RestoreJobsResponseMessage buildRestoreJobs() {
        final RestoreJobsResponseMessage msg = new RestoreJobsResponseMessage();
        msg.setJobs(this.app.getModel().getRestoreQueue().list());
        return msg;
    }

    // ACTIONS CALLED BY OTHER PARTS OF THE SERVICE

    public void pauseBackupTarget(long guid, Long backupSetId, long resumeTime, IMessage request) {
        final BackupClient target = getBackup().getBackupClient(guid);
        if (target == null) {
            log.info("Unable to pause backup, no target. guid={}", guid);
            return;
        }
        target.setResumeTimestamp(backupSetId, resumeTime);
        getBackup().wakeupConnector(false);
        sendBackupStats(request, target);
    }

    /**
     * Queues a restore job; returns null when queued, otherwise the error.
     */
    public Enum createRestoreJob(RestoreJob job) {
        try {
            getBackup().addRestore(job);
            return null;
        } catch (Exception e) {
            log.warn("Unable to add restore job. " + e.getMessage(), e);
            return CPErrors.Global.SYSTEM;
        }
    }

    /**
     * Takes over the identity of another device: the client drops its authorization and comes back
     * under that device's guid at the next login.
     */
    public Enum replaceDevice(long newGuid) {
        final long oldGuid = this.app.getMyGuid();
        if (newGuid == oldGuid) {
            return CPErrors.Global.SYSTEM;
        }
        this.app.deauthorize(newGuid, false, null, "REPLACE DEVICE from " + oldGuid + " to " + newGuid + ".");
        return null;
    }

    public Map<String, RemotePath> getRootPaths(Long backupSetId) {
        return toRemotePaths(getRootFiles(), getRules(backupSetId));
    }

    public Map<String, RemotePath> getChildrenPaths(Path parent, Long backupSetId) {
        return toRemotePaths(listFiles(new File(parent.getSafePath()), null), getRules(backupSetId));
    }

    private PathSelectionRules getRules(Long backupSetId) {
        final BackupConfig backupConfig = this.app.getConfig().serviceBackup.backup;
        return backupSetId == null ? null : backupConfig.getPathSelectionRules(backupConfig.backupSets.get(backupSetId));
    }

    private static List<File> getRootFiles() {
        final List<File> roots = new ArrayList<File>();
        for (Path root : RootPaths.getRootPaths().getPaths()) {
            roots.add(new File(root.getSafePath()));
        }
        return roots;
    }

    private static List<File> listFiles(File dir, FileFilter filter) {
        final File[] files = dir.listFiles(filter);
        if (files == null) {
            return new ArrayList<File>();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static Map<String, RemotePath> toRemotePaths(Collection<File> files, PathSelectionRules rules) {
        final Map<String, RemotePath> paths = new LinkedHashMap<String, RemotePath>();
        for (File file : files) {
            final RemotePath path = new RemotePath(file);
            path.setExists(file.exists());
            path.setHidden(file.isHidden());
            if (rules != null) {
                path.setSelectionCode(rules.getSelectedCode(path));
                path.setExcludedForUser(rules.isExcludedForUser(path));
                path.setExcludedForSystem(rules.isExcludedForSystem(path));
                path.setExcludedForHost(rules.isExcludedForHost(path));
            }
            paths.put(path.getSafePath(), path);
        }
        return paths;
    }

    private BackupController getBackup() {
        return this.app.getBackupController();
    }

    private void sendToAuthority(CPCRequestMessage cpcRequest, IMessage uiRequest, IServiceResponseMessage uiResponse) {
        new UIRequestToCPCThread(this.app, cpcRequest, uiRequest, uiResponse).start();
    }

    /**
     * Sends a request whose answer CPCReceiver passes on to the asking session.
     */
    private void sendToAuthorityForSession(IRequestMessage cpcRequest, IMessage uiRequest, IServiceResponseMessage errorResponse) {
        if (!this.app.getPeer().sendRequest(this.app.getPeer().getCPC(), cpcRequest, Long.valueOf(uiRequest.getSession().getSessionId()))) {
            errorResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, this.app.getCPC().getFullAddress());
            sendResponse(uiRequest, errorResponse);
        }
    }

    // RECEIVING

    @Override
    public void receiveMessage(IMessage message) {
        log.warn("No handler for UI message {}", message);
    }

    public void receiveMessage(StatusQueryMessage msg) {
        msg.getSession().put(UISession.Property.APP_CODE, msg.getAppCode());
        if (LangUtils.hasValue(msg.getUserHome()) && this.app.storeUserHome(msg.getUserHome())) {
            this.app.saveConfig();
        }
        final ServiceConfig config = this.app.getConfig();
        final StatusResponseMessage response = new StatusResponseMessage(this.app.getMyUser(), config.servicePeer.authority.getValue(),
                config.orgType.get(), this.app.isUpgrading(), this.app.getIdentityInfo().getOfflinePasswordHash(), buildLicenseMessage(false),
                config.serviceUI.getLocale().toString(), config.servicePeer.centralConfig.websiteHost.getValue(),
                config.userHome.getValue(), SystemProperties.getOs(), RootPaths.getMacRootVolumeName(),
                this.app.getModel().getAppState().getReauthorizeError(),
                this.app.getBandwidthRateService() != null ? this.app.getBandwidthRateService().getActiveBandwidthRateServiceType() : null);
        sendResponse(msg, response);
        if (getBackup().isSetUp()) {
            getBackup().resendMessages(msg);
        }
    }

    public void receiveMessage(ExitingMessage msg) {
        log.info("UI exiting. session={}", msg.getSession());
    }

    public void receiveMessage(StopServiceMessage msg) {
        log.info("UI requested the service to stop.");
        CPService.stop();
    }

    public void receiveMessage(PingRequestMessage msg) {
        sendResponse(msg, new PingResponseMessage(msg.getMessage()));
    }

    public void receiveMessage(CommandMessage msg) {
        final CommandResponseMessage response = new CommandResponseMessage();
        response.setResults(this.app.runCommand(msg.getCommand()));
        sendResponse(msg, response);
    }

    public void receiveMessage(LoginRequestMessage msg) {
        final String serverAddress = msg.getServerAddress();
        final AuthorityLocation authority = this.app.getConfig().servicePeer.authority.getValue();
        if (LangUtils.hasValue(serverAddress) && !serverAddress.equals(authority.getFullAddress())) {
            // A new value, so that the config item sees a change and the peer code takes the address.
            final AuthorityLocation newAuthority = AuthorityLocation.copy(authority);
            newAuthority.setAddress(serverAddress);
            this.app.getConfig().servicePeer.authority.setValue(newAuthority);
            this.app.saveConfig();
        }
        final CPErrors.Error error = Authorizer.authorize(msg);
        if (error != null) {
            final LoginResponseMessage response = new LoginResponseMessage();
            response.addError(error);
            sendResponse(msg, response);
            logUserActionResponse(response);
        }
    }

    public void receiveMessage(GetConfigRequestMessage msg) {
        sendConfigResponse(msg);
    }

    public void receiveMessage(UpdateConfigRequestMessage msg) {
        final UpdateConfigResponseMessage response = new UpdateConfigResponseMessage();
        try {
            final ServiceConfig config = this.app.getConfig();
            config.applyConfig(msg.getConfigXml(), false,
                    CPText.getString("Settings.Backup.defaultBackupSetName", this.app.getMyComputer().getName()));
            this.app.saveConfig();
            response.setConfigXml(config.toXmlString());
            HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");
            if (LangUtils.hasValue(msg.getStatusTweet()) || LangUtils.hasValue(msg.getFollowerTweet())) {
                this.app.getPeer().sendCPCRequest(new CPCTwitterRequestMessage(msg.getStatusTweet(), msg.getFollowerTweet()));
            }
        } catch (Exception e) {
            log.warn("Unable to update config. " + e.getMessage(), e);
            response.addError(CPErrors.Config.INVALID_CONFIG);
        }
        sendResponse(msg, response);
        sendConfigResponse(null);
    }

    public void receiveMessage(GetComputersMessage msg) {
        sendComputers(msg);
    }

    public void receiveMessage(AlertRequestMessage msg) {
        sendResponse(msg, buildAlertList());
    }

    public void receiveMessage(AlertRemoveMessage msg) {
        final AlertModel alerts = this.app.getModel().getAlerts();
        if (alerts.remove(msg.getId())) {
            this.app.getModel().save();
            alerts.notifyObservers();
        }
    }

    public void receiveMessage(GetHistoryLogMessage msg) {
        GetHistoryLogResponseMessage response;
        try {
            final File file = HistoryLogger.getFile(CpsFolders.getLogFolder() + "/" + "history.log");
            response = new GetHistoryLogResponseMessage(file.exists() ? FileUtility.readBytes(file.getPath()) : new byte[0]);
        } catch (Exception e) {
            log.warn("Unable to read the history log. " + e, e);
            response = new GetHistoryLogResponseMessage(new byte[0]);
            response.addError(CPErrors.Global.SYSTEM);
        }
        sendResponse(msg, response);
    }

    public void receiveMessage(GetMigrationStatusRequestMessage msg) {
        final IMigrationRestoreService.MigrationRestoreState state = this.app.getMigrationRestoreService().getState();
        sendResponse(msg, new GetMigrationStatusResponseMessage(state.getStatus(), state.getRestoreJob()));
    }

    public void receiveMessage(AppStateRequestMessage msg) {
        sendResponse(msg, AppStateMessage.buildMessage(this.app));
    }

    public void receiveMessage(StatsRequestMessage msg) {
        sendResponse(msg, StatsMessage.buildMessage(this.app));
    }

    public void receiveMessage(CommandTrayRequestMessage msg) {
        final CommandTrayResponseMessage response = new CommandTrayResponseMessage();
        response.setResults(this.app.runCommand(msg.getValue()));
        sendResponse(msg, response);
    }

    public void receiveMessage(UserActivityMessage msg) {
        getBackup().setUserActivity(msg.getLastActivity());
    }

    // backup and restore

    public void receiveMessage(GetBackupStatsSummaryMessage msg) {
        sendResponse(msg, new BackupStatsSummaryMessage(getBackup().getBackupStatsSummary()));
    }

    public void receiveMessage(GetBackupStatsMessage msg) {
        for (BackupClient target : getBackup().getBackupClients()) {
            if (msg.getTargetId() == 0 || target.getTargetId() == msg.getTargetId()) {
                sendBackupStats(msg, target);
            }
        }
    }

    public void receiveMessage(GetSourceBackupStatsMessage msg) {
        for (BackupServer source : getBackup().getBackupServers()) {
            if (msg.getSourceId() == 0 || source.getSourceId() == msg.getSourceId()) {
                sendBackupStats(msg, source);
            }
        }
    }

    public void receiveMessage(GetRestoreStatsMessage msg) {
        sendResponse(msg, new RestoreStatsMessage(getBackup().getRestoreStats(msg.getTargetId(), msg.getSourceId())));
    }

    public void receiveMessage(GetScanStatsMessage msg) {
        sendResponse(msg, new ScanStatsMessage(getBackup().getBackupSetsManager().getScanStats(msg.getBackupSetId())));
    }

    public void receiveMessage(PauseSystemMessage msg) {
        getBackup().pauseSystem(msg.getMinutes() * Time.MINUTE);
    }

    public void receiveMessage(ResumeSystemMessage msg) {
        getBackup().resumeSystem();
    }

    public void receiveMessage(PauseBackupMessage msg) {
        pauseBackupTarget(msg.getGuid(), msg.getBackupSetId(), msg.getResumeTime(), msg);
    }

    public void receiveMessage(AddRestoreMessage msg) {
        final AddRestoreResponseMessage response = new AddRestoreResponseMessage();
        final Enum error = createRestoreJob(msg.getJob());
        if (error != null) {
            response.addError(error);
        }
        response.setRestoreId(msg.getJob().getRestoreId());
        sendResponse(msg, response);
    }

    public void receiveMessage(ControlRestoreMessage msg) {
        switch (msg.getAction()) {
        case START:
            getBackup().startRestore(msg.getRestoreId());
            break;
        case STOP:
            getBackup().stopRestore(msg.getRestoreId());
            break;
        default:
            getBackup().removeRestore(msg.getRestoreId());
        }
        sendResponse(msg, buildRestoreJobs());
    }

    public void receiveMessage(RestoreJobsRequestMessage msg) {
        sendResponse(msg, buildRestoreJobs());
    }

    public void receiveMessage(MigrationRestoreRequestMessage msg) {
        final RestoreJob job = new RestoreJob(this.app.getMyUser().getUserId(), msg.getNewGuid(), msg.getDestGuid());
        final PathSet pathSet = new PathSet();
        pathSet.addPath(msg.getFileVersion().getPath());
        job.addRestoreGroup(pathSet, msg.getFileVersion().getTimestamp());
        job.setRestorePath(MigrationUtils.getRestorePath());
        job.setDataKey(msg.getDataKey());
        job.generateRestoreId();
        final MigrationRestoreResponseMessage response = new MigrationRestoreResponseMessage(job);
        final Enum error = this.app.getMigrationRestoreService().startRestore(job);
        if (error != null) {
            response.addError(error);
        }
        sendResponse(msg, response);
    }

    public void receiveMessage(ReplaceDeviceRequestMessage msg) {
        final ReplaceDeviceResponseMessage response = new ReplaceDeviceResponseMessage();
        final Enum error = replaceDevice(msg.getNewGuid());
        if (error != null) {
            response.addError(error);
        }
        sendResponse(msg, response);
    }

    public void receiveMessage(MoveJobRequestMessage msg) {
        final SourceManifestCopyJob job = msg.getJob();
        getBackup().setupMoveManifest(job, msg.getNewArchiveLocation());
        if (!job.isError() && !job.isDone()) {
            this.app.getModel().getCopyQueue().add(job);
        }
        final CopyJobResponseMessage response = new CopyJobResponseMessage();
        response.setJob(job);
        sendResponse(msg, response);
    }

    public void receiveMessage(CopyJobRequestMessage msg) {
        CopyJob found = null;
        for (CopyJob job : this.app.getModel().getCopyQueue().list()) {
            if (msg.getJobId() != null ? job.getId() == msg.getJobId() : job instanceof SourceManifestCopyJob
                    && ((SourceManifestCopyJob) job).getSourceGuid() == msg.getSourceGuid()
                    && ((SourceManifestCopyJob) job).getTargetGuid() == msg.getTargetGuid()) {
                found = job;
            }
        }
        final CopyJobResponseMessage response = new CopyJobResponseMessage();
        response.setJob(found);
        sendResponse(msg, response);
    }

    public void receiveMessage(CopyJobCancelRequestMessage msg) {
        this.app.getModel().getCopyQueue().cancel(msg.getValue());
    }

    // file versions

    public void receiveMessage(GetChildrenFileVersionsMessage msg) {
        try {
            getTarget(msg.getBackupQueryData()).getChildrenFileVersions(msg.getBackupQueryData());
        } catch (Exception e) {
            log.warn("Unable to get children file versions. " + e, e);
        }
    }

    public void receiveMessage(GetAllVersionsMessage msg) {
        try {
            getTarget(msg.getBackupQueryData()).getAllVersions(msg.getBackupQueryData());
        } catch (Exception e) {
            log.warn("Unable to get all versions. " + e, e);
        }
    }

    public void receiveMessage(SearchFileVersionsMessage msg) {
        final BackupQueryData query = msg.getBackupQueryData();
        try {
            getTarget(query).searchFileVersions(query, msg.getSearchRegex(), !msg.isSearchFullPath(),
                    msg.getDataKey().getBackupCiphers(), new FileVersionSetBatch(query.getBatchLastFileId(), query.getBatchSize()));
        } catch (Exception e) {
            log.warn("Unable to search file versions. " + e, e);
        }
    }

    public void receiveMessage(GetFileContentsMessage msg) {
        try {
            getTarget(msg.getBackupQueryData()).getFileContents(msg.getBackupQueryData());
        } catch (Exception e) {
            log.warn("Unable to get file contents. " + e, e);
        }
    }

    private BackupClient getTarget(BackupQueryData query) {
        final BackupClient target = getBackup().getBackupClient(query.getTargetId());
        if (target == null) {
            throw new IllegalArgumentException("No backup target " + query.getTargetId());
        }
        return target;
    }

    public void receiveMessage(RestorePrivateKeyRequest msg) {
        final RestorePrivateKeyResponse response = new RestorePrivateKeyResponse();
        for (Long guid : msg.getSourceGuids()) {
            try {
                response.addSecurityKeyInfo(getBackup().getSecurityKeyInfo(guid));
            } catch (Exception e) {
                log.info("No security key for source {}. {}", guid, e.getMessage());
            }
        }
        sendResponse(msg, response);
    }

    // paths

    public void receiveMessage(GetRootPathsMessage msg) {
        sendResponse(msg, new GetRootPathsResponseMessage(toRemotePaths(getRootFiles(), msg.getRules()).values()));
    }

    public void receiveMessage(GetChildrenPathsMessage msg) {
        final List<File> children = listFiles(new File(msg.getParentPath().getSafePath()), null);
        final int from = Math.min(msg.getStartIndex(), children.size());
        final int to = msg.getBatchSize() > 0 ? Math.min(from + msg.getBatchSize(), children.size()) : children.size();
        sendResponse(msg, new GetChildrenPathsResultMessage(msg.getParentPath(),
                toRemotePaths(children.subList(from, to), msg.getRules()).values(), children.size()));
    }

    /**
     * With parent paths the answer holds the roots and the folders from the root down to the path,
     * so a tree can open at it; otherwise it holds the path's children.
     */
    public void receiveMessage(LoadRemotePathRequestMessage msg) {
        final List<File> files = new ArrayList<File>();
        final boolean hasPath = LangUtils.hasValue(msg.getPath());
        if (!hasPath || msg.isParentPaths()) {
            files.addAll(getRootFiles());
        }
        if (hasPath) {
            final LinkedList<File> dirs = new LinkedList<File>();
            for (File dir = new File(msg.getPath()); dir != null; dir = msg.isParentPaths() ? dir.getParentFile() : null) {
                dirs.addFirst(dir);
            }
            for (File dir : dirs) {
                files.addAll(listFiles(dir, msg.getFilter()));
            }
        }
        sendResponse(msg, new LoadRemotePathResponseMessage(new ArrayList<RemotePath>(toRemotePaths(files, null).values())));
    }

    public void receiveMessage(GetFreeSpaceMessage msg) {
        final File file = new File(msg.getPath().getSafePath());
        sendResponse(msg, new GetFreeSpaceResponseMessage(msg.getPath(), file.exists() ? file.getUsableSpace() : null));
    }

    public void receiveMessage(NetworkInterfacesRequestMessage msg) {
        final NetworkInterfacesResponseMessage response = new NetworkInterfacesResponseMessage();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                final List<String> addresses = new ArrayList<String>();
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    addresses.add(address.getHostAddress());
                }
                response.addInterface(new NetworkInterfacesResponseMessage.Interface(ni.getName(), ni.getDisplayName(),
                        LangUtils.toString(addresses, ", ")));
            }
        } catch (Exception e) {
            log.warn("Unable to list network interfaces. " + e, e);
            response.addError(CPErrors.Global.SYSTEM);
        }
        sendResponse(msg, response);
    }

    public void receiveMessage(WirelessNetworksRequestMessage msg) {
        final String[] ssids = this.app.getNativeHelper().networkSSIDs();
        final WirelessNetworksResponseMessage response = new WirelessNetworksResponseMessage(
                ssids != null ? Arrays.asList(ssids) : new ArrayList<String>());
        if (response.getValues().isEmpty()) {
            response.addError(CPErrors.PreferencesPanel.NO_WIRELESS_NETWORKS);
        }
        sendResponse(msg, response);
    }

    // archive password and keys

    public void receiveMessage(UseDataPasswordRequestMessage msg) {
        final UseDataPasswordResponseMessage response = new UseDataPasswordResponseMessage();
        final SecureKeyLoginAttempt attempt = new SecureKeyLoginAttempt(this.app.getModel().getSecureDataKey(), msg.getDataPassword());
        final Enum error = attemptLogin(attempt);
        if (error != null) {
            response.addError(error);
        } else if (!getBackup().decryptBackupKey(msg.getDataPassword())) {
            response.addError(CPErrors.Global.SYSTEM);
        }
        sendResponse(msg, response);
    }

    public void receiveMessage(SecurityKeyTypeRequestMessage msg) {
        this.app.getPeer().sendSecurityKeyType(msg.getType(), msg.getDataPassword(), msg.getDataQuestion(), msg.getDataAnswer(),
                msg.getPrivateKey(), Long.valueOf(msg.getSession().getSessionId()));
    }

    public void receiveMessage(ChangeArchivePasswordRequestMessage msg) {
        final SimpleResponseMessage response = new SimpleResponseMessage(SimpleRequestMessage.MessageId.CHANGE_ARCHIVE_PASSWORD);
        final ServiceModel model = this.app.getModel();
        final SecureKeyLoginAttempt attempt = new SecureKeyLoginAttempt(model.getSecureDataKey(), msg.getCurrentPassword());
        final Enum error = attemptLogin(attempt);
        if (error != null) {
            response.addError(error);
            sendResponse(msg, response);
        } else {
            sendToAuthority(new CPCSecurityKeyTypeRequestMessage(SecureDataKey.create(attempt.getDataKey(), msg.getNewPassword()),
                    model.getSecureDataKeyQA()), msg, response);
        }
    }

    public void receiveMessage(ChangeArchiveQuestionRequestMessage msg) {
        final SimpleResponseMessage response = new SimpleResponseMessage(SimpleRequestMessage.MessageId.CHANGE_ARCHIVE_QUESTION);
        final ServiceModel model = this.app.getModel();
        final SecureKeyLoginAttempt attempt = new SecureKeyLoginAttempt(model.getSecureDataKey(), msg.getCurrentPassword());
        final Enum error = attemptLogin(attempt);
        if (error != null) {
            response.addError(error);
            sendResponse(msg, response);
        } else {
            sendToAuthority(new CPCSecurityKeyTypeRequestMessage(model.getSecureDataKey(),
                    SecureDataKeyQA.create(attempt.getDataKey(), msg.getQuestion(), msg.getAnswer())), msg, response);
        }
    }

    public void receiveMessage(ResetArchivePasswordRequestMessage msg) {
        final SimpleResponseMessage response = new SimpleResponseMessage(SimpleRequestMessage.MessageId.RESET_ARCHIVE_PASSWORD);
        final ServiceModel model = this.app.getModel();
        final SecureKeyQALoginAttempt attempt = new SecureKeyQALoginAttempt(model.getSecureDataKeyQA(), msg.getAnswer());
        final Enum error = attemptLogin(attempt);
        if (error != null) {
            response.addError(error == CPErrors.Login.INCORRECT_LOGIN_PASSWORD ? CPErrors.Login.INCORRECT_ANSWER : error);
            sendResponse(msg, response);
        } else {
            sendToAuthority(new CPCSecurityKeyTypeRequestMessage(SecureDataKey.create(attempt.getDataKey(), msg.getNewPassword()),
                    model.getSecureDataKeyQA()), msg, response);
        }
    }

    /**
     * Checks an archive password or answer through the login monitor, which locks out repeated
     * failures; returns null on success.
     */
    private Enum attemptLogin(LoginAttemptMonitor.ILoginAttempt attempt) {
        final LoginAttemptMonitor.LoginAttemptResult result = this.loginMonitor.attemptLogin("USE_ARCHIVE_PASSWORD",
                this.app.getMyUser().getUserId(), attempt);
        if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_DISABLED) {
            return CPErrors.Login.TOO_MANY_ATTEMPTS;
        } else if (result == LoginAttemptMonitor.LoginAttemptResult.LOGIN_FAILED) {
            return CPErrors.Login.INCORRECT_LOGIN_PASSWORD;
        }
        return null;
    }

    // account and friends, answered by the authority

    public void receiveMessage(ChangePasswordMessage msg) {
        final CPErrors.Error error = this.app.getPeer().changePassword(msg.getCurrentPasswordHash(), msg.getNewPassword(),
                msg.getSession().getSessionId());
        if (error != null) {
            final ChangePasswordResultMessage response = new ChangePasswordResultMessage();
            response.addError(error);
            sendResponse(msg, response);
        }
    }

    public void receiveMessage(AccountMessage msg) {
        sendToAuthorityForSession(new CPCAccountMessage(msg.getUser(), msg.getLicenseKey(), msg.isTransferAllowed()), msg,
                new AccountResponseMessage());
    }

    public void receiveMessage(RemoveFriendMessage msg) {
        sendToAuthorityForSession(new CPCRemoveFriendMessage(msg.getUserId()), msg, new RemoveFriendResponseMessage());
    }

    public void receiveMessage(SaveFriendMessage msg) {
        sendToAuthority(new CPCSaveFriendMessage(msg.getUser()), msg, new SaveFriendResponseMessage());
    }

    public void receiveMessage(AddFriendRequestMessage msg) {
        sendToAuthority(new CPCAddFriendRequestMessage(msg.getFriendOfferCode()), msg, new AddFriendResponseMessage());
    }

    public void receiveMessage(AddFriendDestinationRequestMessage msg) {
        sendToAuthority(new CPCAddFriendDestinationRequestMessage(msg.getFriendOfferCode()), msg, new AddFriendDestinationResponseMessage());
    }

    public void receiveMessage(UserComputerUsagesRequestMessage msg) {
        sendToAuthority(new CPCUserComputerUsagesRequestMessage(), msg, new UserComputerUsagesResponseMessage());
    }

    public void receiveMessage(ResetBackupCodeRequestMessage msg) {
        sendToAuthority(new CPCResetBackupCodeRequestMessage(), msg, new ResetBackupCodeResponseMessage());
    }

    public void receiveMessage(SetupTwitterRequestMessage msg) {
        sendToAuthority(new CPCSetupTwitterRequestMessage(msg.getUserId(), msg.getScreenName(), msg.getAccessToken(),
                msg.getAccessTokenSecret()), msg, new SetupTwitterResponseMessage());
    }

    public void receiveMessage(WebLoginKeyRequestMessage msg) {
        sendToAuthority(new CPCWebLoginKeyRequestMessage(), msg, new WebLoginKeyResponseMessage());
    }

    public void receiveMessage(SsoAuthInitiateRequestMessage msg) {
        sendToAuthority(new CPCSsoAuthInitiateRequestMessage(msg.isRegister()), msg, new SsoAuthInitiateResponseMessage());
    }

    public void receiveMessage(SendNotificationRequestMessage msg) {
        this.app.getPeer().sendNotificationRequest(msg.getNotification(), msg.getDeliveryMethod(), msg.getParams());
    }

    public void receiveMessage(SaveDestinationMessage msg) {
        if (msg.getConfig() != null) {
            final ComputerConfigSet configs = this.app.getConfig().socialNetwork.computerConfigs;
            configs.remove(Long.valueOf(msg.getGuid()));
            configs.add(msg.getConfig());
            this.app.saveConfig();
        }
        sendToAuthority(new CPCSaveComputerMessage(msg.getDestination()), msg, new SaveDestinationResponseMessage());
    }

    public void receiveMessage(ComputerConnectRequestMessage msg) {
        this.app.getPeer().connect(msg.getGuid());
    }

    // archives

    public void receiveMessage(FindArchiveRequestMessage msg) {
        final FindArchiveResponseMessage response = new FindArchiveResponseMessage();
        try {
            final Properties archive = getBackup().findArchive(msg.getPath());
            if (archive == null) {
                response.addError(CPErrors.Import.ARCHIVE_NOT_FOUND);
            }
            response.setArchive(archive);
        } catch (Exception e) {
            log.info("Invalid archive at {}. {}", msg.getPath(), e.getMessage());
            response.addError(CPErrors.Import.INVALID_ARCHIVE);
        }
        sendResponse(msg, response);
    }

    /**
     * Makes a child computer whose archive lives in the folder; the authority registers it.
     */
    public void receiveMessage(CreateFolderArchiveRequestMessage msg) {
        final CreateFolderArchiveResponseMessage response = new CreateFolderArchiveResponseMessage();
        if (getBackup().isDrivePathUsed(msg.getPath())) {
            response.addError(CPErrors.Global.DRIVE_PATH_ALREADY_USED);
            sendResponse(msg, response);
            return;
        }
        final long childGuid = Computer.generateId();
        final ComputerConfig config = this.app.getConfig().socialNetwork.computerConfigs.get(Long.valueOf(childGuid));
        config.manifestPath.setValue(msg.getPath());
        config.manifestPathDefault.setValue(false);
        sendToAuthority(new CPCSaveChildComputerMessage(childGuid, new File(msg.getPath()).getName(), true), msg, response);
    }

    /**
     * The archive lives in a folder named after its computer. This computer's own archive makes
     * that folder's parent a child computer (the one named, or a new one); another computer's
     * archive makes this computer its destination there. The authority registers either.
     */
    public void receiveMessage(AttachArchiveRequestMessage msg) {
        final AttachArchiveResponseMessage response = new AttachArchiveResponseMessage();
        response.setOriginalArchive(msg.getArchiveProperties());
        final BackupServerProperties archive = new BackupServerProperties(msg.getArchiveProperties());
        final File folder = new File(archive.getLocation()).getParentFile();
        final long myGuid = this.app.getMyGuid();
        final boolean own = archive.getGuid() == myGuid;
        final long guid = !own ? archive.getGuid() : msg.getChildGuid() != null ? msg.getChildGuid() : Computer.generateId();
        final ComputerConfig config = this.app.getConfig().socialNetwork.computerConfigs.get(Long.valueOf(guid));
        config.manifestPath.setValue(folder.getPath());
        config.manifestPathDefault.setValue(false);
        if (own) {
            response.setChildGuid(guid);
            sendToAuthority(new CPCSaveChildComputerMessage(guid, folder.getName(), true), msg, response);
        } else {
            sendToAuthority(new CPCEstablishNetworkRequestMessage(guid, myGuid, true), msg, response);
        }
    }

    /**
     * Deletes the archive folder that the properties name, if it holds an archive.
     */
    public void receiveMessage(DeleteArchiveRequestMessage msg) {
        final String location = new BackupServerProperties(msg.getArchiveProperties()).getLocation();
        if (location != null && new File(location, "cp.properties").isFile()) {
            getBackup().deleteOldBackupArchive(location);
        } else {
            log.warn("Unable to delete archive, no archive at {}", location);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getLocation() + ", sessions=" + (this.server.isSession() ? "yes" : "no")
                + ", httpSessions=" + this.httpSessions.size() + "]";
    }
}
