/*
 * Bridges the desktop UI and a separate service process reached at a host and port. Outbound calls
 * are forwarded to a ServiceClient. Replies and notifications come in through overloaded
 * receiveMessage methods and are republished to listeners through the inherited sendEvent.
 * Connection state lives in the connecting, connected and stopping flags: connect and the
 * connected/disconnected callbacks change them, and each transition becomes a ConnectedEvent,
 * ConnectFailedEvent or DisconnectedEvent. Most incoming handlers drop their message until
 * setAcceptSecureMessages(true) is called; status, license, ping, sign-on, migration and shutdown
 * messages are handled whatever that flag holds. The most recently constructed instance is kept in
 * a static field for getInstance.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.Computer;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.events.AlertMessageEvent;
import com.ixlatra.desktop.events.Publisher;
import com.ixlatra.desktop.events.service.BackupStatsEvent;
import com.ixlatra.desktop.events.service.BackupStatsSummaryEvent;
import com.ixlatra.desktop.events.service.ConnectFailedEvent;
import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.ixlatra.desktop.events.service.DisconnectedEvent;
import com.ixlatra.desktop.events.service.RegisterResultEvent;
import com.ixlatra.desktop.events.service.RestoreStatsEvent;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.AddFriendRequestMessage;
import com.ixlatra.service.ui.message.AddFriendResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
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
import com.ixlatra.service.ui.message.DeleteArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveRequestMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetMigrationStatusResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoadRemotePathRequestMessage;
import com.ixlatra.service.ui.message.MigrationImportStartedMessage;
import com.ixlatra.service.ui.message.MigrationImportStoppedMessage;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RegisterResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.ReplaceDeviceRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.SsoAuthFinalizeMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.USMTMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UpgradingMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesRequestMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.ui.IClientReceiver;

import java.io.FileFilter;
import java.io.IOException;
import java.util.Properties;

/**
 * Acts both as the publisher UI listeners subscribe to and as the IClientReceiver handed to
 * uiClient in the constructor, so the same object sends requests and consumes what arrives.
 * Request methods return void. Callers learn outcomes only from published events or through the
 * receiver or context objects they pass along to uiClient.
 */
public class Services extends Publisher implements IClientReceiver {
    private static final Logger log = LoggerFactory.getLogger(Services.class);
    /**
     * Used only to build the Location given to uiClient in the constructor. Both are final, so
     * reaching a different host or port needs a new Services.
     */
    private final String host;
    private final int port;
    /**
     * Created once in the constructor with this object as its receiver. Every outbound method in
     * the class delegates to it.
     */
    private final ServiceClient uiClient;
    /**
     * True from the moment uiClient.connect returns until connected() or disconnected() reports
     * the outcome. disconnected() reads it to tell a failed attempt apart from a dropped live
     * connection.
     */
    private boolean connecting;
    /**
     * Set only by connected(), and cleared by connect() and disconnected(). It stops a duplicate
     * connected callback from publishing a second ConnectedEvent.
     */
    private boolean connected;
    /**
     * Set by stop() and never cleared. After stop, every later disconnected() callback returns
     * without changing state or publishing.
     */
    private boolean stopping;
    /**
     * Gate for most incoming handlers: while it is false, those handlers discard the message. It
     * starts false, so nothing gated reaches listeners until setAcceptSecureMessages(true). Unlike
     * the connection flags, it is read and written without the instance lock.
     */
    private boolean acceptSecureMessages = false;

    /**
     * Overwritten by each constructor call, so it always refers to the most recently built
     * Services.
     */
    private static Services self;

    /**
     * The assert only fires when the JVM runs with assertions enabled. Otherwise a call made
     * before any instance is constructed simply returns null.
     */
    public static Services getInstance() {
        assert self != null : "Unable to get Services, instance not created yet.";

        return self;
    }

    public Services(final String host, final int port) {
        this.host = host;
        this.port = port;

        // Passing this makes the instance the receiver for the IClientReceiver callbacks and
        // incoming messages. The "CPD" string is passed through unchanged as the client's first
        // argument.
        uiClient = new ServiceClient("CPD", this, new Location(this.host, this.port));

        // Assigned after uiClient is built, so an instance reachable through getInstance already
        // has its client.
        self = this;
    }

    /**
     * Terminate this connection
     */
    public void stop() {
        // Set before uiClient.stop() so that a disconnected() callback raised during shutdown
        // returns early instead of publishing ConnectFailedEvent or DisconnectedEvent. stop() is
        // not synchronized, so it does not wait for a connect() that holds the lock.
        stopping = true;
        uiClient.stop();
    }

    /**
     * Connect to the service.
     */
    public synchronized void connect() throws IOException {
        // Both flags are cleared first, so until uiClient.connect succeeds the state reads as
        // neither connecting nor connected. If connect throws IOException, the exception
        // propagates and connecting stays false, so a later disconnected() publishes nothing.
        connected = false;
        connecting = false;
        uiClient.connect(IServiceMessage.class);
        // Set only after uiClient.connect returns without throwing. connected() and disconnected()
        // share this method's lock, so a callback arriving on another thread waits until this flag
        // is set.
        connecting = true;
    }

    @Override
    public synchronized void connected() {
        // Only the first connected callback after connect() publishes, and the ConnectedEvent it
        // sends always carries true. A repeat logs a warning and leaves both flags untouched.
        if (!connected) {
            log.trace("Heard Connected Message");
            connected = true;
            connecting = false;
            sendEvent(new ConnectedEvent(this, true));
        } else {
            log.warn("Services already connected!");
        }
    }

    @Override
    public synchronized void disconnected() {
        // After stop() a disconnect is an expected outcome and causes no event and no state
        // change.
        if(stopping){
            return;
        }
        // If the attempt is still connecting, it never completed, so listeners get
        // ConnectFailedEvent. If the connection was up, it dropped, giving DisconnectedEvent. Both
        // branches clear both flags. A callback with neither flag set, for example after connect()
        // threw or after an earlier disconnect, does nothing, so repeated disconnects publish at
        // most one event.
        if (connecting) {
            connected = false;
            connecting = false;
            sendEvent(new ConnectFailedEvent(this));
        } else if (connected) {
            log.info("DISCONNECTED!");
            connected = false;
            connecting = false;
            sendEvent(new DisconnectedEvent(this));
        }
    }

    /**
     * Synchronized so that readers see the values that connect and the callbacks write under the
     * same lock.
     */
    public synchronized boolean isConnecting() {
        return connecting;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    @Override
    public void receiveMessage(IMessage message) {
        // The overloads below take specific message types. This IMessage overload only logs the
        // message at warn level and publishes nothing.
        log.warn("ClientMessageReceiver: unhandled message=" + message);
    }

    public void receiveMessage(StatusResponseMessage msg) {
        // Not gated by acceptSecureMessages, so status replies reach listeners in any state. The
        // message object itself is published as the event.
        sendEvent(msg);
    }

    @Deprecated
    public void receiveMessage(RegisterResultMessage message) {
        // Ungated. Only the result code is copied into a RegisterResultEvent; the rest of the
        // message is dropped.
        sendEvent(new RegisterResultEvent(this, message.getResultCode()));
    }

    public void receiveMessage(ChangePasswordResultMessage message) {
        // The gate check repeated by most handlers in this class. When the flag is false the
        // message is discarded and only logged if trace is enabled, and the isTraceEnabled test
        // avoids building the log string otherwise. Dropped messages are not queued, so anything
        // that arrives before setAcceptSecureMessages(true) is lost.
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(ComputerConnectedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(ComputerDisconnectedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(BackupStartedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(BackupStoppedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(BackupCompletedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }


    public void receiveMessage(ScanStatsMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(RestoreStatsMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        // Only the restore stats payload is wrapped into RestoreStatsEvent; no other field of the
        // message reaches listeners.
        sendEvent(new RestoreStatsEvent(this, message.getRestoreStats()));
    }

    public void receiveMessage(BackupStatsMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        // The target and source ids come from the stats object itself, not from the message, and
        // the same stats object is attached as the payload.
        sendEvent(new BackupStatsEvent(this, message.getBackupStats().getTargetId(), message.getBackupStats().getSourceId(),
                                       message.getBackupStats()));
    }

    public void receiveMessage(SourceBackupStatsMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        // Builds exactly the same BackupStatsEvent as the BackupStatsMessage handler. Listeners
        // therefore get one event type for both messages and cannot tell which one produced it.
        sendEvent(new BackupStatsEvent(this, message.getBackupStats().getTargetId(), message.getBackupStats().getSourceId(),
                                       message.getBackupStats()));
    }

    public void receiveMessage(BackupStatsSummaryMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        // Only getStats() is forwarded, wrapped in a summary event instead of republishing the
        // message.
        sendEvent(new BackupStatsSummaryEvent(this, message.getStats()));
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(GetRootPathsResponseMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(GetFreeSpaceResponseMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(ComputersMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(TargetComputerUsagesMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(AlertListMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        // The alert list is wrapped in AlertMessageEvent rather than republished as the raw
        // message.
        sendEvent(new AlertMessageEvent(this, message.getAlerts()));
    }

    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(GetAllVersionsResultMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(SearchFileVersionsResultMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(GetHistoryLogResponseMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(RestoreStartedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(RestoreStoppedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(ScanStartedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(ScanStoppedMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void receiveMessage(UpdateLicenseMessage message) {
        // Ungated, unlike its neighbours, so license updates reach listeners even while
        // acceptSecureMessages is false.
        sendEvent(message);
    }

    public void getHistoryLogFile() {
        // Outbound methods from here on delegate straight to uiClient. None of them checks
        // isConnected or the gate flag before sending.
        uiClient.getHistoryLogFile();
    }

    public void removeAlert(final String alertId) {
        uiClient.removeAlert(alertId);
    }

    public void getApplicationStatus() {
        uiClient.getApplicationStatus();
    }

    public void changePassword(final String currentPassword, final String newPassword) {
        uiClient.changePassword(currentPassword, newPassword);
    }

    public void getRootPaths(final Long backupSetId, final PathSelectionRules rules, final IMessageReceiver receiver) {
        // The reply goes to the explicit receiver passed in. backupSetId is a boxed Long and is
        // forwarded as given, null included.
        uiClient.getRootPaths(backupSetId, rules, receiver);
    }

    public void getScanStats(final Long backupSetId) {
        uiClient.getScanStats(backupSetId);
    }

    public void getBackupStats(final long targetId) {
        uiClient.getBackupStats(targetId);
    }

    public void getSourceBackupStats(final long sourceId) {
        uiClient.getSourceBackupStats(sourceId);
    }

    public void getRestoreStats(final long sourceId, final long targetId) {
        uiClient.getRestoreStats(sourceId, targetId);
    }

    public void getBackupStatsSummary() {
        uiClient.getBackupStatsSummary();
    }

    public void getComputers() {
        // Always passes true as the only argument; this wrapper gives callers no way to pass
        // false.
        uiClient.getComputers(true);
    }

    public void getRestoreJobs() {
        uiClient.getRestoreJobs();
    }

    public void getChildrenPaths(final long backupSetId, final PathSelectionRules rules, final Path parentPath, final int startIndex, final int batchSize,
                                 final IMessageReceiver receiver, final Object context) {
        // Paging is driven by the caller: startIndex and batchSize pick one window of children.
        // Both receiver and context are handed to uiClient with the request.
        uiClient.getChildrenPaths(backupSetId, rules, parentPath, startIndex, batchSize, receiver, context);
    }

    public void getChildrenFileVersions(final long sourceId, final long targetId, final FileId parentFileId, final long timestamp, final boolean includeDeleted,
            final FileId batchLastFileId, final int batchSize) {
        // Unlike getChildrenPaths, paging here is expressed as a FileId plus a batchSize rather
        // than a start index.
        uiClient.getChildrenFileVersions(sourceId, targetId, parentFileId, timestamp, includeDeleted, batchLastFileId, batchSize);
    }

    public void searchFileVersions(final long sourceId, final long targetId, final String searchPattern, final long fileTimestamp, final boolean includeDeleted,
            final byte[] privateKey, final FileId batchLastFileId, final int batchSize, final boolean searchFullPath) {
        // The argument order differs from this method's own. privateKey moves from before
        // batchLastFileId to after batchSize in the uiClient call, so match parameters by name
        // when editing either signature.
        uiClient.searchFileVersions(sourceId, targetId, searchPattern, fileTimestamp, includeDeleted, batchLastFileId, batchSize, privateKey, searchFullPath);
    }

    public void getAllVersions(final long sourceId, final long targetId, final FileId fileId) {
        uiClient.getAllVersions(sourceId, targetId, fileId);
    }

    public void getFileContents(final long sourceId, final long targetId, final FileId fileId, final long fileTimestamp, final boolean includeDeleted) {
        uiClient.getFileContents(sourceId, targetId, fileId, fileTimestamp, includeDeleted);
    }

    public void fileContentsInterrupt(final long sourceId, final long targetId, final FileId fileId) {
        uiClient.fileContentsInterrupt(sourceId, targetId, fileId);
    }

    public void controlRestore(final long restoreId, final ControlRestoreMessage.Action action) {
        uiClient.controlRestore(restoreId, action);
    }

    public void restoreFiles(final RestoreJob job, final Object requestor) {
        // Forwards to uiClient.addRestore under a different name, passing the requestor along with
        // the job.
        uiClient.addRestore(job, requestor);
    }

    public void getAlerts() {
        uiClient.getAlerts();
    }

    public void getDestinations() {
        log.trace("Get Destinations");
    }

    public void sendCommand(final String command, final Object receiver) {
        final String msg = "Sent '" + command + "' to service.";
        // Only these two commands log at trace level; every other command logs at info. The match
        // is exact and case-sensitive, so "Force.Idle" is logged at info.
        if ("force.idle".equals(command) || "auto.idle".equals(command)) {
            log.trace(msg);
        } else {
            log.info(msg);
        }

        // The command string is passed twice: once as the command and again as the last argument,
        // after the receiver.
        uiClient.sendCommand(command, receiver, command);
    }

    /**
     * The body is empty, so this message type is neither gated, logged nor published.
     */
    public void receiveMessage(ActionCompletedMessage message) {
    }

    public void receiveMessage(ShutdownMessage message) {
        log.info("Exiting... (the service is shutting down)");
        // System.exit ends the JVM immediately. stop() is not called and no DisconnectedEvent is
        // published first. This handler is ungated, so it acts in any state.
        System.exit(0);
    }

    public void receiveMessage(UpgradingMessage message) {
        log.info("The service is upgrading: Latest Version:" + message.getNewVersion());
        log.info("Exiting... (the service is shutting down)");
        // Same immediate exit as the ShutdownMessage handler, after logging the version the
        // message reports.
        System.exit(0);
    }

    public void receiveMessage(UsersMessage message) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+message.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(message);
    }

    public void removeFriend(final int userId) {
        // Sent with sendMessage rather than sendRequest, so no requestor or context is attached. A
        // RemoveFriendResponseMessage is handled by the gated overload below.
        uiClient.sendMessage(new RemoveFriendMessage(userId));
    }

    public void receiveMessage(RemoveFriendResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void receiveMessage(SaveFriendResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void pauseBackup(final long guid, final Long backupSetId, final long resumeTime) {
        // guid is a primitive long, while backupSetId is a boxed Long that may be null. Both, plus
        // resumeTime, go to uiClient unchanged.
        uiClient.pauseBackup(guid, backupSetId, resumeTime);
    }

    public void updateAccountInformation(final User user, final String licenseKey, final boolean confirmed) {
        // Passes null as the request context, unlike the save and update methods that forward a
        // requestor.
        uiClient.sendRequest(new AccountMessage(user, licenseKey, confirmed), null);
    }

    public void receiveMessage(AccountResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void receiveMessage(final GetConfigResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void getConfig() {
        uiClient.getConfig();
    }

    public void updateConfig(final ServiceConfig config, Object requestor) {
        uiClient.updateConfig(config, requestor);
    }

    public void updateConfigWithTweet(final ServiceConfig config, String statusTweet, String followerTweet, final Object requestor) {
        // Carries the same config as updateConfig, but inside an UpdateConfigRequestMessage with
        // the two extra strings. It goes through the generic sendRequest path instead of
        // uiClient.updateConfig.
        uiClient.sendRequest(new UpdateConfigRequestMessage(config, statusTweet, followerTweet), requestor);
    }

    public void receiveMessage(final UpdateConfigResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void receiveMessage(AddRestoreResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void ping(final String msg) {
        uiClient.ping(msg);
        // Logged after the call, so the line appears only if uiClient.ping returns without
        // throwing.
        log.info("PING " + msg + " sent");
    }

    public void receiveMessage(final PingResponseMessage msg) {
        // Ungated, so ping replies are published even while acceptSecureMessages is false.
        sendEvent(msg);
    }

    public void saveDestination(final long guid, final Computer computer, final ComputerConfig config, final Object requestor) {
        // The requestor becomes the request context. The matching response type is handled by a
        // gated overload below.
        uiClient.sendRequest(new SaveDestinationMessage(guid, computer, config), requestor);
    }

    public void saveFriend(final int userId, final User userAccount, final UserConfig userConfig, final boolean confirmChangeLocation, final Object requestor) {
        // confirmChangeLocation travels inside the message as given; no decision is made on it
        // here.
        uiClient.sendRequest(new SaveFriendMessage(userId, userAccount, userConfig, confirmChangeLocation), requestor);
    }

    public void receiveMessage(final SaveDestinationResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void receiveMessage(final RestoreJobsResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void receiveMessage(final CopyJobResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void sendMoveJobRequest(SourceManifestCopyJob job, String newArchiveLocation, Object context) {
        // The job and its new location travel together in one MoveJobRequestMessage, and context
        // is handed to uiClient with it.
        final MoveJobRequestMessage request = new MoveJobRequestMessage(job, newArchiveLocation);
        uiClient.sendRequest(request, context);
    }

    public void sendCopyJobRequest(long jobId) {
        // The two overloads build the same CopyJobRequestMessage differently. This one sets only a
        // job id and sends no context; the next sets only a source and target guid pair and passes
        // the caller's context.
        final CopyJobRequestMessage request = new CopyJobRequestMessage();
        request.setJobId(jobId);
        uiClient.sendRequest(request);
    }

    public void sendCopyJobRequest(long sourceGuid, long targetGuid, Object context){
        final CopyJobRequestMessage request = new CopyJobRequestMessage();
        request.setSource(sourceGuid, targetGuid);
        uiClient.sendRequest(request, context);
    }

    public void sendCopyJobCancelRequest(long jobId) {
        final CopyJobCancelRequestMessage request = new CopyJobCancelRequestMessage(jobId);
        // Sent with sendMessage, so the cancel carries no context, unlike the copy requests above.
        uiClient.sendMessage(request);
    }

    public void sendComputerConnect(long computerGuid){
        final ComputerConnectRequestMessage request = new ComputerConnectRequestMessage(computerGuid);
        // Passes null as the context, so no caller object is associated with this request.
        uiClient.sendRequest(request, null);
    }

    public void sendLoadRemotePath(String path, boolean parentPaths, FileFilter filter, IMessageReceiver receiver, Object context) {
        final LoadRemotePathRequestMessage request = new LoadRemotePathRequestMessage(path, parentPaths, filter);
        // Uses the three-argument sendRequest, giving uiClient both an explicit receiver and a
        // context object. The FileFilter travels inside the message as given.
        uiClient.sendRequest(request, receiver, context);
    }

    public void receiveMessage(final ConnectionDiscoveryStatusMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void updateDataPassword(SecurityKeyType type, String dataPassword, String dataQuestion, String dataAnswer,
            DataKey privateKey, Object context) {
        // All key material, the DataKey included, goes into one SecurityKeyTypeRequestMessage.
        // Nothing is checked here, so null or empty values reach the service unchanged.
        final SecurityKeyTypeRequestMessage request = new SecurityKeyTypeRequestMessage(type, dataPassword, dataQuestion, dataAnswer, privateKey);
        uiClient.sendRequest(request, context);
    }

    public void receiveMessage(final SecurityKeyTypeResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void sendUseDataPassword(String password, Object source) {
        final UseDataPasswordRequestMessage request = new UseDataPasswordRequestMessage(password);
        // The password is wrapped as given, and source is passed as the request context.
        uiClient.sendRequest(request, source);
    }

    public void receiveMessage(final UseDataPasswordResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void getWebLoginKey(Object requestor) {
        final WebLoginKeyRequestMessage request = new WebLoginKeyRequestMessage();
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(final WebLoginKeyResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void sendAddFriendDestination(String friendOfferCode, Object requestor) {
        final AddFriendDestinationRequestMessage request = new AddFriendDestinationRequestMessage(friendOfferCode);
        // The offer code is forwarded unchanged. The matching response is published only while the
        // gate flag is true.
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(final AddFriendDestinationResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void sendAddFriend(String friendOfferCode, Object requestor) {
        final AddFriendRequestMessage request = new AddFriendRequestMessage(friendOfferCode);
        // Same offer code parameter as sendAddFriendDestination but a different request type. The
        // two replies have separate gated handlers.
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(final AddFriendResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void sendResetBackupCode(Object requestor) {
        final ResetBackupCodeRequestMessage request = new ResetBackupCodeRequestMessage();
        // The request carries no fields; only the requestor distinguishes one call from another.
        uiClient.sendRequest(request, requestor);
    }

    public void receiveMessage(final ResetBackupCodeResponseMessage msg) {
        if (!acceptSecureMessages) {
            if (log.isTraceEnabled()) {
                log.trace("Received "+msg.getClass().getSimpleName()+" while not logged in. Ignored message.");
            }
            return;
        }

        sendEvent(msg);
    }

    public void receiveMessage(final SsoAuthFinalizeMessage msg) {
        // This handler and the migration and USMT handlers below are ungated, so they publish even
        // while acceptSecureMessages is false.
        sendEvent(msg);
    }

    public void receiveMessage(final MigrationImportStartedMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(final MigrationImportStoppedMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(final GetMigrationStatusResponseMessage msg) {
        sendEvent(msg);
    }

    public void receiveMessage(final USMTMessage msg) {
        sendEvent(msg);
    }

    public void sendCreateFolder(final String path, Object context) {
        // Logs the target path at info level before the request is built and sent.
        log.info("Send request to CPS to create folder at " + path);
        final CreateFolderArchiveRequestMessage request = new CreateFolderArchiveRequestMessage(path);
        uiClient.sendRequest(request, context);
    }

    public void sendFindArchiveRequest(String selectedDirectory, Object context) {
        // Logs the directory at info level. Finding the archive is left to the service receiving
        // the request.
        log.info("Send request to CPS to retrieve archive details from " + selectedDirectory);
        final FindArchiveRequestMessage request = new FindArchiveRequestMessage(selectedDirectory);
        uiClient.sendRequest(request, context);
    }

    public void sendAttachArchiveRequest(Properties importPropertiesDetails, Long childGuid, Object context) {
        // The Properties object and the boxed childGuid are forwarded unchanged, together with the
        // context.
        final AttachArchiveRequestMessage request = new AttachArchiveRequestMessage(importPropertiesDetails, childGuid);
        uiClient.sendRequest(request, context);
    }

    public void sendDeleteArchiveRequest(Properties archive) {
        final DeleteArchiveRequestMessage request = new DeleteArchiveRequestMessage(archive);
        // Sent without a context, so no requestor is tied to whatever reply follows.
        uiClient.sendRequest(request);
    }

    public void sendRequest(IRequestMessage request, Object context) {
        // Generic path for any IRequestMessage with a context. Most of the specific send methods
        // above are thin wrappers around this same uiClient call.
        uiClient.sendRequest(request, context);
    }

    /**
     * get all backup computers and their statistics
     */
    public void sendUserComputerUsagesRequest(IMessageReceiver receiver) {
        // The reply goes to the receiver argument rather than through a context object.
        final UserComputerUsagesRequestMessage request = new UserComputerUsagesRequestMessage();
        uiClient.sendRequest(request, receiver);
    }

    public void setAcceptSecureMessages(boolean acceptSecureMessages) {
        // The only writer of the gate flag. Nothing in connect, disconnected or stop resets it, so
        // it keeps its value across reconnects until set again.
        this.acceptSecureMessages = acceptSecureMessages;
    }

    public void sendReplaceDevice(Long newGuid, IMessageReceiver receiver) {
        final ReplaceDeviceRequestMessage request = new ReplaceDeviceRequestMessage(newGuid);
        // newGuid is a boxed Long forwarded as given, and the reply goes to the supplied receiver.
        uiClient.sendRequest(request, receiver);
    }

    public void getMigrationStatus() {
        // A GetMigrationStatusResponseMessage is published by the ungated overload above whatever
        // the gate flag holds.
        uiClient.getMigrationStatus();
    }
}
