/*
 * Routes messages from the central authority, and in a few handlers from a provider authority,
 * into the service application. Most handlers first check that the sender's GUID matches the
 * authority's GUID. A failed check drops the message, and unless the handler opts out it also
 * disconnects the peer. Accepted messages update the shared model, config, peer layer or backup
 * controller, usually by saving the model and then notifying observers. Results that a UI session
 * asked for are routed back through the UI bridge, using the session id carried as the message
 * context.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.cpc.message.CPCAccountResponseMessage;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCCapacityResponseMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.common.cpc.message.CPCInviteMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCPushRestoreAddMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCRestoreStatusMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeResponseMessage;
import com.ixlatra.common.cpc.message.CPCServerConfigChangedMessage;
import com.ixlatra.common.cpc.message.CPCServiceCommand;
import com.ixlatra.common.cpc.message.CPCSlaveVersionResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCSpecialInviteMessage;
import com.ixlatra.common.cpc.message.CPSSsoAuthFinalizeMessage;
import com.ixlatra.common.cpc.message.PatchFile;
import com.ixlatra.common.cps.message.CPSGetChildrenPathsRequestMessage;
import com.ixlatra.common.cps.message.CPSGetChildrenPathsResponseMessage;
import com.ixlatra.common.cps.message.CPSGetRootPathsRequestMessage;
import com.ixlatra.common.cps.message.CPSGetRootPathsResponseMessage;
import com.ixlatra.common.restore.PushRestoreJob;
import com.ixlatra.service.CPService;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.migration.MigrationUtils;
import com.ixlatra.service.model.AdjustMountInfoCmd;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.IServiceResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.WakeupCode;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.Path;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.os.file.RemotePath;
import com.renrilin.peer.message.IPeerMessage;
import com.renrilin.proto.SharedProtoAdapter;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.protos.shared.migration.SystemMigrationStructure;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.usmt.UsmtConstants;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class CPCReceiver
{
    private static final Logger log = LoggerFactory.getLogger(CPCReceiver.class);

    /**
     * Service application shared by every handler: model, config, peer layer, UI bridge, event bus
     * and backup controller are all reached through it.
     */
    private final CPService app;

    public CPCReceiver(CPService app) {
        this.app = app;
    }

    public void receiveMessage(IMessage msg) {
    }

    private boolean isMessageFromAuthority(IPeerMessage msg) {
        return isMessageFromAuthority(msg.getRemotePeer());
    }

    /**
     * Defaults to disconnecting on mismatch, so every handler that uses this overload, or the
     * IPeerMessage one above, drops a non-authority sender.
     */
    private boolean isMessageFromAuthority(RemotePeer remotePeer) {
        return isMessageFromAuthority(remotePeer, true);
    }

    /**
     * CPC messages can be received from the CPC authority only. Return true if the remote peer
     * matches the authority. Optionally disconnect the remote peer if it does not match.
     *
     * @param remotePeer
     *            The remote peer receiving the cpc message.
     * @param disconnect
     *            If true, the peer will be disconnected when false is returned.
     * @return true if the remote peer is the authority
     */
    private boolean isMessageFromAuthority(RemotePeer remotePeer, boolean disconnect) {
        // The authority test is plain GUID equality: a remote GUID of 42 matches only when the
        // configured authority GUID is also 42.
        final long remoteGuid = remotePeer.getGuid();
        final long authorityGuid = app.getCPC().getGuid();
        final boolean match = (remoteGuid == authorityGuid);
        if (!match) {
            log.warn("Received CPC message from non-authority! {} authorityGuid={}, remotePeer={}",
                     (disconnect ? "Disconnect! " : ""), authorityGuid, remoteGuid, remotePeer);
            // Disconnecting is optional so a handler such as the service-command one can ignore a
            // foreign sender without tearing down its connection.
            if (disconnect) {
                remotePeer.disconnect();
            }
        }
        return match;
    }

    /**
     * Provider authority membership is decided by the social model. Nothing is disconnected here,
     * so callers that also accept the main authority fall through to that check.
     */
    private boolean isMessageFromProviderAuthority(IPeerMessage msg) {
        final long remoteGuid = msg.getRemoteGuid();
        return app.getModel().getSocial().isProviderAuthority(remoteGuid);
    }

    /**
     * Handles the authority's version handshake reply. It validates our version against the remote
     * minimum, records the authority version and whether patches exist, and downloads any patches.
     * The model is saved once, the UI hears the connection state, and when no patch is required it
     * optionally reauthorizes or auto-registers.
     */
    public void receiveMessage(ProtoWrapper wrapper, HandshakeMessage.VersionAuthorityResponseMessage msg) throws Exception {
        if (!isMessageFromAuthority(wrapper.getSession().getRemotePeer())) {
            return;
        }

        final long remoteGuid = wrapper.getRemoteGuid();

        final Properties props = SharedProtoAdapter.toProperties(msg.getPropertiesList());
        final long remoteVersion = msg.getVersion();
        // The minimumVersion property is required: if it is absent, Long.valueOf receives null and
        // throws NumberFormatException before any state changes.
        final long remoteMinimumVersion = Long.valueOf(props.getProperty("minimumVersion"));

        final boolean valid = PeerVersionValidator.validate(remoteGuid, remoteVersion, remoteMinimumVersion, wrapper.getSession());

        // get the patches if possible
        final List<PatchFile> patchesList = PatchFile.fromProtobuf(msg.getPatchesList());

        // A failed version check with no patches is only logged; the handler still records
        // versions and reports connection state below.
        if (!valid && patchesList.isEmpty()) {
            log.warn("We are an old version but CPC didn't give us any patches. ourVersion={}, remoteVersion={}, cpcMinimumVersion={}",
                     CPVersion.getVersion(), remoteVersion, remoteMinimumVersion, msg);
        }

        // ---- Do we need to persist our model?
        boolean saveModel = false;

        // ---- Keep track of CPC version
        final Computer computer = app.getComputer(remoteGuid);
        // An unknown GUID yields a null computer, which is treated as not being the authority, so
        // no authority version is recorded.
        final boolean isCpc = computer == null ? false : computer.isCpc();
        if (isCpc) {
            // ---- we have a new authority version
            final boolean versionMismatch = !LangUtils.equals(app.getModel().getAuthorityVersion(), remoteVersion);
            // Only a changed version marks the model dirty, so repeated handshakes reporting the
            // same version do not rewrite it.
            if (versionMismatch) {
                app.getModel().setAuthorityVersion(remoteVersion);
                saveModel = true;
            }
        }

        final boolean patchesExist = patchesList.size() > 0;
        // The flag is only ever raised here. An empty patch list fails the first test, so a stored
        // true stays true when the authority later sends no patches.
        if (patchesExist && (patchesExist != app.getModel().isPatchesExist())) {
            log.info("patchesExist={}", patchesExist);
            app.getModel().setPatchesExist(patchesExist);
            saveModel = true;
        }

        //if we are too old, just make sure to download the patches we need
        if (patchesExist) {
            if (computer != null) {
                HistoryLogger.info(HandshakeMessage.VersionAuthorityResponseMessage.class.getSimpleName() + ".upgradesAvailable", computer.getFullAddress());
            }
            app.downloadPatches(patchesList);
        }

        // The single save covers both the version and patch-flag changes, so the model is written
        // at most once per handshake.
        if (saveModel) {
            app.getModel().save();
        }

        // The connection state is checked again after patch handling. A peer that dropped in the
        // meantime is reported to the UI with its disconnect code and a zero third argument.
        if (app.getPeer().isConnected(wrapper.getRemoteGuid())) {
            app.connected(remoteGuid);
        } else {
            final IComputer.DisconnectedCode dcode = app.getPeer().getDisconnectedCode(remoteGuid);
            app.getUI().sendComputerDisconnected(remoteGuid, dcode, 0L);
        }

        // ---- Should we authorize?
        if (!msg.getPatchRequired()) {
            final boolean reauth = app.getModel().isReauthorize();
            final boolean autoRegister = Authorizer.isAutoRegister();
            if (reauth) {
                log.info("REAUTHORIZE after connect to CPC...");
                Authorizer.reauthorize();
            } else if (autoRegister) {
                log.info("AutoRegister after connect to CPC...");
                Authorizer.autoRegister();
            }

            app.getBackupController().wakeupConnector(false);
        }
    }

    /**
     * Accepts a storage peer's version response without an authority check. The peer's authorized
     * flag is stored in its session under "PAC.AUTHORIZED" so later code can read it from the
     * session.
     */
    public void receiveMessage(CPCSlaveVersionResponseMessage msg) {
        final boolean authorized = msg.isAuthorized();
        final boolean valid = PeerVersionValidator.validate(msg.getRemoteId(), msg, authorized);
        final Session session = msg.getSession();
        if (session != null) {
            session.put("PAC.AUTHORIZED", authorized);
        }

        /*
         *  See if we should update mount info from the slave response
         */
        if (msg.getNewerMountInfo() != null) {
            // Newer mount info from the storage node is applied to the model and then the social
            // network is refreshed, so the refresh sees the adjusted usage.
            final TargetComputerUsage newerMountInfo = msg.getNewerMountInfo();
            log.info("Received newer mount info from the storage node. " + newerMountInfo);
            new AdjustMountInfoCmd(app.getModel(), newerMountInfo).execute();

            app.updateSocialNetwork();
        }

        /*
         *  See if we should update social network - from provider
         */
        if (msg.getProviderClusterGuid() != null && msg.getProviderSocialNetwork() != null) {
            // Provider data is applied only when both the cluster GUID and the social network
            // payload are present; either one alone is ignored.
            final Long providerClusterGuid = msg.getProviderClusterGuid();
            final CPCSocialNetworkChangedMessage socialMsg = msg.getProviderSocialNetwork();
            app.updateProviderSocialNetwork(providerClusterGuid, socialMsg.getUsers(), socialMsg.getComputers(), socialMsg.getTargetComputerUsages());
        }

        // All three conditions are needed for the peer to count as connected. A connected peer
        // that failed validation or is unauthorized is still reported to the UI as disconnected.
        if (valid && authorized && app.getPeer().isConnected(msg.getRemoteGuid())) {
            app.connected(msg.getRemoteGuid());

            // Announce that the peer is ready
            if (session != null) {
                // A PeerReadyEvent needs the session's remote peer, so it is posted only when a
                // session is attached.
                final RemotePeer rp = session.getRemotePeer();
                final PeerConnectInfo ci = app.getModel().getPeerNetwork().getPeerConnectInfo(ComputerGuid.of(msg.getRemoteGuid()));
                app.getEventBus().post(new PeerReadyEvent(rp, ci));
            }
        } else {
            final IComputer.DisconnectedCode dcode = app.getPeer().getDisconnectedCode(msg.getRemoteGuid());
            app.getUI().sendComputerDisconnected(msg.getRemoteGuid(), dcode, 0L);
        }

        // The connector is woken on every path, whether the peer was accepted or reported as
        // disconnected.
        app.getBackupController().wakeupConnector(false);
    }

    public void receiveMessage(CPCServerConfigChangedMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        final SocialNetworkModel social = app.getModel().getSocial();
        final Computer cpc = social.getCPC();

        // Only changes that describe the authority computer itself are applied. A message naming a
        // different server GUID is accepted and then ignored.
        if (cpc.getGuid() == msg.getServerGuid()) {
            String name = msg.getName();
            // An empty or missing name keeps the current one, and observers are notified only when
            // the name actually changes.
            if (LangUtils.hasValue(name)) {
                cpc.setName(name);
                social.notifyObservers();
            }

            String websiteHost = msg.getWebsiteHostname();
            // Unlike the name, the website host is written unconditionally, then the config is
            // saved and the UI is sent a config response.
            app.getConfig().servicePeer.centralConfig.websiteHost.setValue(websiteHost);
            app.getConfig().save();

            app.getUI().sendConfigResponse(null);
        }
    }

    /**
     * Copies all errors found in cpcResponse into cpdResponse.
     */
    private void addErrors(CPCResponseMessage cpcResponse, IServiceResponseMessage cpdResponse) {
        // Each error enum is copied individually; an empty set leaves the UI response without
        // errors, which the UI treats as success.
        final Set<Enum<?>> errors = cpcResponse.errorSet();
        for (Enum<?> e : errors) {
            cpdResponse.addError(e);
        }
    }

    public void receiveMessage(CPCChangePasswordResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        // The request must have been sent with the UI session id as a Long context. Any other
        // context type makes this cast throw.
        final Long sessionId = (Long) msg.getContext();
        if (sessionId != null) {

            ChangePasswordResultMessage response = new ChangePasswordResultMessage();
            // Both branches send the same response type; on success it simply carries no errors.
            if (msg.isSuccess()) {
                app.getUI().sendMessage(sessionId, response);
            } else {
                addErrors(msg, response);
                app.getUI().sendMessage(sessionId, response);
            }
        } else {
            // Without a session id the result cannot be routed to any UI, so it is only logged,
            // with a DebugException for the stack trace.
            DebugException e = new DebugException("Unable to send ChangePasswordResultMessage to CPD, no ui session id in context. " + msg);
            log.warn(e.getMessage(), e);
        }
    }

    public void receiveMessage(CPCAlertListBroadcastMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        final AlertModel alertModel = app.getModel().getAlerts();
        // Every list element is cast to CustomAlert and appended. The model is saved and observers
        // are notified even when the list is empty.
        final List<?> alerts = msg.getAlerts();
        if (LangUtils.hasElements(alerts)) {
            for (Object name : alerts) {
                CustomAlert a = (CustomAlert) name;
                alertModel.add(a);
            }
        }
        app.getModel().save();
        alertModel.notifyObservers();
    }

    public void receiveMessage(CPCSocialNetworkChangedMessage msg) {
        // The provider authority is tested first, so a provider peer is never disconnected by the
        // main authority check. A sender that is neither is disconnected by that second check.
        if (isMessageFromProviderAuthority(msg)) {
            final long clusterGuid = msg.getClusterGuid();
            // Social network updates are dropped entirely while this computer is not authorized,
            // from either source.
            if (app.getModel().isAuthorized()) {
                app.updateProviderSocialNetwork(clusterGuid, msg.getUsers(), msg.getComputers(), msg.getTargetComputerUsages());
            }
        } else if (isMessageFromAuthority(msg)) {
            if (app.getModel().isAuthorized()) {
                // The main authority's network is applied only after
                // PeerController.validateSocialNetwork accepts it against the current config.
                if (PeerController.validateSocialNetwork(msg, app.getConfig())) {
                    app.updateSocialNetwork(
                            app.getMyUser().getUserId(),
                            msg.getSocialNetworkDate(),
                            msg.getUsers(),
                            msg.getComputers(),
                            msg.getTargetComputerUsages(),
                            msg.isReset(),
                            true);
                }
            }
        }
    }

    public void receiveMessage(CPCCapacityResponseMessage msg) {
        // Either authority may report capacity. A sender that is neither fails the second check
        // and is disconnected.
        boolean ok = false;
        if (isMessageFromProviderAuthority(msg)) {
            ok = true;
        } else if (isMessageFromAuthority(msg)) {
            ok = true;
        }

        if (ok && app.getModel().isAuthorized()) {
            app.getModel().getSocial().updateCapacityResults(msg.getCapacityResults());
            app.getModel().save();
            app.getModel().getSocial().notifyObservers();
        }
    }

    public void receiveMessage(CPCRemoveFriendResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        // Errors are always copied, so an empty error set means the removal succeeded.
        final Long sessionId = (Long) msg.getContext();
        if (sessionId != null) {
            final RemoveFriendResponseMessage response = new RemoveFriendResponseMessage();
            addErrors(msg, response);
            app.getUI().sendMessage(sessionId, response);
        } else {
            DebugException e = new DebugException("Unable to send RemoveFriendResponseMessage to CPD, no ui session id in context. " + msg);
            log.warn(e.getMessage(), e);
        }
    }

    public void receiveMessage(CPCAccountResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        // A license is applied only on success, and with a null password because the authority
        // never sends one.
        if (msg.isSuccess() && (msg.getLicense() != null)) {
            final String password = null; // no password was received from CPC
            app.changeLicense(msg.getLicense(), password, false);
        }

        final Long sessionId = (Long) msg.getContext();
        // Unlike the password and remove-friend handlers, a missing session id here is silently
        // ignored after the license change.
        if (sessionId != null) {
            final AccountResponseMessage response = new AccountResponseMessage();
            response.setLicenseKeyComputerName(msg.getName());
            response.setCpcArchiveSizeInBytes(msg.getCpcArchiveSizeInBytes());
            response.setUserLicense(msg.isUserLicense());
            response.setComputerCount(msg.getComputerCount());

            addErrors(msg, response);
            app.getUI().sendMessage(sessionId, response);
        }
    }

    public void receiveMessage(CPCDeauthorizeComputerMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        log.info("Received " + msg);
        HistoryLogger.info("History." + CPCDeauthorizeComputerMessage.class.getSimpleName());
        // Deauthorization is unconditional once the sender is the authority, and is logged to
        // history before it runs.
        app.deauthorize(CPErrors.Reauthorize.DEAUTHORIZED, "Authority forced a deauthorize, received a " + CPCDeauthorizeComputerMessage.class.getSimpleName());
    }

    public void receiveMessage(CPCConfigChangedMessage msg) {
        if (log.isTraceEnabled()) {
            log.trace("Received CPCConfigChangedMessage");
        }

        // The trace line comes before the authority check, so rejected messages are traced too.
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        // A change notice carries no config itself; it triggers a fresh config request, whose
        // reply is handled by the next method.
        final Boolean context = Boolean.TRUE;
        app.getPeer().sendCPCGetConfig(context);
    }

    public void receiveMessage(CPCConfigResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        log.info("Received CPCConfigResponseMessage from authority (configDate={})", msg.getConfigDate());
        // The config XML and its date are handed to the config updater together with a caller tag
        // that identifies this path.
        app.getConfigUpdater().applyConfigFromAuthority(msg.getConfigXml(), msg.getConfigDate(), false, false,
                "CPCReceiverConfigResponse");
    }

    public void receiveMessage(CPCServiceCommand msg) {
        // Commands from a non-authority are ignored without disconnecting the sender.
        if (!isMessageFromAuthority(msg.getRemotePeer(), false)) {
            return;
        }

        log.info("Received Command: " + msg.toString());

        String cmd = msg.getCommand().trim();
        // Any command starting with getlogs gets " server" appended: "getlogs" becomes "getlogs
        // server", and "getlogs x" becomes "getlogs x server".
        if (cmd.startsWith("getlogs")) {
            cmd = cmd + " " + "server";
        }
        app.runCommand(cmd);
    }

    public void receiveMessage(CPCPushRestoreAddMessage msg) {
        if (false == isMessageFromAuthority(msg)) {
            return;
        }
        final PushRestoreJob pushRestoreJob = msg.getPushRestoreJob();

        log.info("PUSH:: Received Push Restore Job: " + pushRestoreJob);

        // The ok flag lets the finally block report failure for every early return and every
        // exception. That includes a job that is already queued, which is also reported to the
        // authority as a failure.
        boolean ok = false;
        try {
            final Object existingJob = app.getModel().getRestoreQueue().get(pushRestoreJob.getRestoreId());
            if (existingJob != null) {
                log.info("PUSH:: Push restore job already exists. " + pushRestoreJob);
                return;
            }

            // The job must name this computer as the accepting GUID; a job meant for another
            // computer is refused.
            if (app.getIdentityInfo().getGuid() != pushRestoreJob.getPushRestorePacket().getAcceptingGuid()) {
                log.warn("PUSH:: Accepting GUID does not match my guid!. " + pushRestoreJob);
                return;
            }

            // Without a recoverable data key the restored data cannot be read, so the job is
            // refused before it is queued.
            DataKey dataKey = app.getBackupController().getDataKeyFromPushRestoreJob(pushRestoreJob);
            if (dataKey == null) {
                log.warn("PUSH:: Failed to extract data key!. " + pushRestoreJob);
                return;
            }

            // ---- Disable UIDs on push restore on Windows.
            if (SystemProperties.isOs(Os.Windows)) {
                pushRestoreJob.setUseOsUids(false);
            }

            // The job is queued before the social network refresh and the selector wakeup, so the
            // woken selector finds it.
            app.getModel().getRestoreQueue().add(pushRestoreJob, false);

            app.updateSocialNetwork();

            app.getBackupController().wakeupSelector(WakeupCode.QueueRestore);

            ok = true;
        } finally {
            if (!ok) {
                // ---- There was a problem adding this push request; report it to the authority.
                app.getPeer().sendCPCRequest(new CPCRestoreStatusMessage(false, pushRestoreJob));
            }
        }

    }

    public void receiveMessage(CPCSecurityKeyTypeResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        log.info("Received " + msg.toString());

        // The request context must be a five-element array of UI session id, key type, secure data
        // key, its QA data and an optional custom data key, in that order. Anything else fails
        // these casts.
        final Object[] context = (Object[]) msg.getContext();
        final Long uiSessionId = (Long) context[0];
        final SecurityKeyType securityKeyType = (SecurityKeyType) context[1];
        final SecureDataKey secureDataKey = (SecureDataKey) context[2];
        final SecureDataKeyQA sdkQA = (SecureDataKeyQA) context[3];
        final DataKey customDataKey = (DataKey) context[4];

        // The response errors start from the authority's error set; a local failure while applying
        // the key adds SYSTEM to it.
        final Set<Enum<?>> errors = msg.errorSet();

        SecurityKeyTypeResponseMessage response = new SecurityKeyTypeResponseMessage();

        try {
            if (msg.isSuccess()) {
                // A custom data key sent with the request overrides the model's current data key.
                DataKey dataKey = customDataKey != null ? customDataKey : app.getModel().getDataKey();
                app.getBackupController().setSecurityKey(securityKeyType, dataKey, secureDataKey, sdkQA);
            }
        } catch (Throwable e) {
            log.warn(e.getMessage(), e);
            errors.add(CPErrors.Global.SYSTEM);
        } finally {
            // The UI reply is sent from finally, so it also reports a local SYSTEM error. When no
            // UI session id was given, no reply is sent.
            if (uiSessionId != null) {
                for (Enum e : errors) {
                    response.addError(e);
                }
                app.getUI().sendMessage(uiSessionId, response);
            }
        }
    }

    public void receiveMessage(CPCInviteMessage msg) throws UnknownHostException {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        final long sourceGuid = msg.getSourceGuid();

        String remoteAddress;
        try {
            // An unresolvable address is logged with the source and port, then rethrown to the
            // caller.
            remoteAddress = InetAddressUtil.getAddressString(msg.getAddress());
        } catch (UnknownHostException e) {
            log.info("Received CPCInviteMessage with invalid remote address. sourceGuid={}, addr={}, port={}", sourceGuid, msg.getAddress(), msg.getPort());
            throw e;
        }
        final int port = msg.getPort();
        final ILocation publicLocation = new Location(remoteAddress, port);
        final RemotePeer remotePeer = app.getPeer().getRemotePeer(sourceGuid);
        log.info("Received CPCInviteMessage from sourceGuid={}, to use publicLocation={}, remotePeer={}", sourceGuid, publicLocation, remotePeer);
        // Only a known and currently disconnected peer gets the authority-supplied public location
        // and an immediate connect. An unknown source GUID is just logged.
        if ((remotePeer != null) && !remotePeer.isConnected()) {
            // set remote public location
            remotePeer.setPublicLocation(publicLocation);
            // immediately try to connect
            app.getPeer().connect(sourceGuid);
        }
    }

    public void receiveMessage(CPCSpecialInviteMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        final long sourceGuid = msg.getSourceGuid();
        log.info("Received CPCSpecialInviteMessage from sourceGuid=" + sourceGuid + ", wakeup connection test");
        // A special invite only wakes connection discovery; the address and port fields are not
        // used.
        app.getPeer().wakeupConnectionDiscovery();
    }

    public void receiveMessage(CPCAuthRulesResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        final AuthorizeRules rules = msg.getRules();
        log.info("Received CPCAuthRulesResponseMessage - rules=" + rules);
        // The rules are persisted before the UI is sent the computer license, so the UI reads the
        // new rules.
        app.getModel().setAuthRules(rules);
        app.getModel().save();
        app.getUI().sendComputerLicense(false);
    }

    /**
     * Hands the whole login response to Authorizer.forceAuthorize after the authority check.
     */
    public void receiveMessage(CPCLoginResponseMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        // Update my information
        Authorizer.forceAuthorize(msg);
    }

    /**
     * Replaces the local USMT migration config files with the set stored by the authority, or
     * clears them when the authority has none. The latest stored-file timestamp is then recorded
     * in the model.
     */
    public void receiveMessage(ProtoWrapper wrapper, SystemMigrationMessages.UsmtFilesResponseMessage msg) {
        log.debug("RCVD: UsmtFilesResponseMessage");
        if (!isMessageFromAuthority(wrapper.getSession().getRemotePeer())) {
            return;
        }
        if (!msg.hasError()) {
            if (msg.getResult() == SystemMigrationStructure.UsmtFileResult.FOUND_FILES) {
                // - delete the old config files in the mig path, including the mig.conf and all custom conf files
                MigrationUtils.deleteUsmtConfFiles();
                // - set null for both core conf and custom confs
                app.getModel().setMigrationCoreConfigFilePath(null);
                app.getModel().setMigrationCustomConfigFilesPaths(null);
                // - write contents of files to files in Local path
                String coreConfigFile = "";
                // coreConfigFile starts empty, so if no CONFIG-tagged file arrives the core path
                // is stored as an empty string, not null.
                ArrayList<String> customConfFiles = new ArrayList<String>();

                for (SystemMigrationStructure.StoredFile storedFile : msg.getFilesList()) {
                    String fileTag = storedFile.getTag();
                    // Each file is named after its tag: tag CONFIG becomes CONFIG.xml in the
                    // config folder and becomes the core config path, and every other tag is added
                    // to the custom list.
                    String fileName = fileTag + ".xml";
                    String fileContents = storedFile.getFileContents();

                    File file = new File(MigrationUtils.getConfFilesPath() + "/" + fileName);
                    try {
                        // A tag that resolves outside the folder, such as one containing "../", is
                        // skipped rather than written.
                        if (!isInConfFilesDir(file)) {
                            log.warn("Ignoring USMT config file with a name outside the config folder; file={}", fileName);
                            continue;
                        }
                        FileUtils.writeStringToFile(file, fileContents);
                        // handle the file differently if its the core config vs a regular usmt file
                        if (fileTag.equals(UsmtConstants.UsmtFileType.CONFIG.name())) {
                            coreConfigFile = file.getAbsolutePath();
                        } else {
                            customConfFiles.add(file.getAbsolutePath());
                        }
                    } catch (IOException ie) {
                        // An IOException, from either the write or the path canonicalization,
                        // skips only that file; the others are still written and recorded.
                        log.warn("Couldn't write USMT config file to disk, IOException; file={}", fileName, ie);
                    }
                }
                app.getModel().setMigrationCoreConfigFilePath(coreConfigFile);
                app.getModel().setMigrationCustomConfigFilesPaths(customConfFiles);
            } else if (msg.getResult() == SystemMigrationStructure.UsmtFileResult.NO_FILES) {
                // delete the old config files in the mig path, including the mig.conf and all custom conf files
                log.info("Deleting migration config files, no files defined for our org");
                MigrationUtils.deleteUsmtConfFiles();
                // - set null for both core conf and custom confs
                app.getModel().setMigrationCoreConfigFilePath(null);
                app.getModel().setMigrationCustomConfigFilesPaths(null);
            }
            // The timestamp is recorded whichever result arrived, as long as the message carries
            // one.
            if (msg.hasLatestStoredFileTimestamp()) {
                long latestStoredFileTimestamp = msg.getLatestStoredFileTimestamp();
                // update the latest stored file timestamp
                app.getModel().setMigrationLatestStoredFileTimestamp(latestStoredFileTimestamp);
            }

            app.getModel().save();
        } else {
            // An error reply leaves the model and the files on disk untouched.
            log.info("Received UsmtFilesResponseMessage from authority with error; error={}", msg.getError());
        }

    }

    /**
     * Compares canonical paths, so the file must be a direct child of the config folder. For a tag
     * "a/b", the parent resolves to the folder's subdirectory "a", not the folder itself, and the
     * result is false.
     */
    private boolean isInConfFilesDir(File file) throws IOException {
        final File confDir = new File(MigrationUtils.getConfFilesPath() + "/").getCanonicalFile();
        final File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(confDir);
    }

    public void receiveMessage(CPSGetRootPathsRequestMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        log.info("Received " + msg.toString());

        // Only the path values are returned; the map keys are not sent back.
        Map<String, RemotePath> paths = app.getUI().getRootPaths(msg.getBackupSetId());
        CPSGetRootPathsResponseMessage responseMessage = new CPSGetRootPathsResponseMessage(paths.values());
        msg.reply(responseMessage);
    }

    public void receiveMessage(CPSGetChildrenPathsRequestMessage msg) {
        if (!isMessageFromAuthority(msg)) {
            return;
        }

        log.info("Received " + msg.toString());

        // The empty map is the default, so a null or non-directory parent gets a reply that echoes
        // the parent with no children.
        Map<String, RemotePath> paths = new HashMap<String, RemotePath>();
        Path parent = msg.getParentPath();
        if (parent != null && parent.isDirectory()) {
            paths = app.getUI().getChildrenPaths(parent, msg.getBackupSetId());
        }
        CPSGetChildrenPathsResponseMessage responseMessage = new CPSGetChildrenPathsResponseMessage(parent, paths.values());
        msg.reply(responseMessage);
    }

    public void receiveMessage(CPSSsoAuthFinalizeMessage msg) {
        if (false == isMessageFromAuthority(msg)) {
            return;
        }
        log.info("Received " + msg.toString());

        // The SSO token and user names are forwarded to the UI unchanged; nothing is stored in the
        // model.
        app.getUI().sendSsoAuthFinalize(msg.getAuthToken(),
                msg.getUsername(),
                msg.getFirstName(),
                msg.getLastName());
    }

}
