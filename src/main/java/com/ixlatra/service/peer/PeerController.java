package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.BackupArchiveCorruptionAlert;
import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.common.cpc.message.CPCAlertListBroadcastMessage;
import com.ixlatra.common.cpc.message.CPCAlertMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordMessage;
import com.ixlatra.common.cpc.message.CPCGetConfigMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSendNotificationRequestMessage;
import com.ixlatra.common.cpc.message.CPCSlaveVersionMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.ICPCSourceMessage;
import com.ixlatra.common.cps.message.CPSRequestMessage;
import com.ixlatra.common.filetransfer.FileTransferAgent;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.ixlatra.common.net.ConnectionDiscoveryClient;
import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.common.net.ConnectionDiscoveryStatusEvent;
import com.ixlatra.common.peer.PeerAgentController;
import com.ixlatra.common.peer.message.ISourceMessage;
import com.ixlatra.common.peer.message.ITargetMessage;
import com.ixlatra.common.peer.message.VersionMessage;
import com.ixlatra.service.AuthorityFallback;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.CPCAlertCheck;
import com.ixlatra.service.event.PeerDisconnectedEvent;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.ProviderSocialNetworkModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.crypto.StringHasher;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.event.ConnectAttemptCycleFailedEvent;
import com.renrilin.messaging.event.DisconnectedEvent;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.peer.PeerGroup;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.net.HostAndPortUtil;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.proto.SharedProtoAdapter;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.SystemWatcher;
import com.google.common.eventbus.Subscribe;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PeerController extends PeerAgentController implements IModelObserver,
        ConnectionDiscoveryClient.IConnectionTestProvider, NetworkInterfaceWatcher.INetworkInterfaceHandler {

    private static final Logger log = LoggerFactory.getLogger(PeerController.class);

    /**
     * Default time to wait for the CPC to connect.
     */
    public static final long WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN = 1000L * 60L;

    private final CPCConnectCheck cpcConnectCheck;
    private final CPCSafetyConnectCheck cpcSafetyCheck;
    private final ReauthorizeCheck reauthCheck;
    private final CPCAlertCheck cpcAlertCheck;
    private CPCAutoRegisterRetry autoRegisterCheck;
    private ConnectionDiscoveryClient connClient;

    private final IListener listener = new Listener(this);

    public PeerController(CPService app, IMessageProvider provider) {
        super(app, provider);

        // Register for model changes
        getApp().getModel().getPeerNetwork().addObserver(this);

        cpcConnectCheck = new CPCConnectCheck(app);
        cpcSafetyCheck = new CPCSafetyConnectCheck(app);
        reauthCheck = new ReauthorizeCheck(app);
        cpcAlertCheck = new CPCAlertCheck(app);

        addSystemChecks();
        addConfigListeners();
    }

    private CPService getApp() {
        return (CPService) app;
    }

    public Session getSessionForComputer(Computer computer) {
        RemotePeer peer = getRemotePeer(computer.getGuid());
        return peer != null ? peer.getSession() : null;
    }

    @Deprecated
    protected Computer getComputer(RemotePeer p) {
        return getApp().getModel().getSocial().getComputer(p.getGuid());
    }

    protected BackupController getBackup() {
        return (BackupController) getApp().getBackup();
    }

    public Computer updateComputer(Computer c) {
        long connectedTimeInMillis = getConnectedTimeInMillis(c.getGuid());
        c.setConnectedTimeInMillis(connectedTimeInMillis);
        IComputer.DisconnectedCode disconnected = getDisconnectedCode(c.getGuid());
        c.setDisconnectedCode(disconnected);
        c.setReconnectTime(getNextRetryTime(c.getGuid()));
        c.setBlacklisted(isBlacklisted(c.getGuid()));
        return c;
    }

    public CPCSafetyConnectCheck getCpcSafetyCheck() {
        return cpcSafetyCheck;
    }

    @Override
    public void sessionStartUp(Session session) throws AgentStartUpException {
        MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);
        session.setMessageReceiver(defaultProxy, KeepAliveMessage.class);
        session.setMessageReceiver(defaultProxy, ISourceMessage.class);
        session.setMessageReceiver(defaultProxy, ITargetMessage.class);

        MessageReceiverProxy cpcProxy = new MessageReceiverProxy(new CPCReceiver(getApp()));
        session.setMessageReceiver(cpcProxy, ICPCSourceMessage.class);
        session.setMessageReceiver(cpcProxy, CPSRequestMessage.class);
        session.setMessageReceiver(cpcProxy, SystemMigrationMessages.UsmtFilesResponseMessage.class);
        session.setMessageReceiver(cpcProxy, HandshakeMessage.VersionAuthorityResponseMessage.class);
    }

    @Override
    public void init() throws PeerException {
        // Apply our listen location to our computer model
        Computer myComputer = getApp().getMyComputer();
        ILocation location = getApp().getListenLocation();
        log.trace("PeerController: Changing myComputer location to config location=" + location + ", myComputer=" + myComputer);
        myComputer.setAddress(location.getAddress());
        myComputer.setPort(location.getPort());
        log.trace("PeerController: My computer after listen location change: " + myComputer);

        super.init();

        if (peer != null) {
            // Add the BackupController
            try {
                peer.addRegularAgent(getBackup());
            } catch (AgentExistsException e) {
                log.warn("Backup agent already exists! " + e, e);
            }

            // Set the maximum number of connect attempts
            int max = getApp().getConfig().servicePeer.maxConnectAttempts.getValue();
            peer.getPeerGroup().setMaxAttempts(max);
        }
    }

    @Override
    public void start() throws com.renrilin.peer.exception.PeerException {
        super.start();

        // Initial peer network load
        modelChanged(getApp().getModel().getPeerNetwork());

        // Register if Auto-register is enabled.
        if (Authorizer.isAutoRegister()) {
            Authorizer.autoRegister();
        }

        // Attempt to connect to the CPC (authority) the first time on initial open
        if (getApp().getModel().getAppState().isFirstRun() && !app.getPeer().isConnected(getApp().getCPC().getGuid()) && getApp().getCPC().isFullAddressValid()) {
            // On first run the computer may not be registered yet, so the CPC is connected even
            // while deauthorized, waiting up to 50,000 ms.
            boolean possibleOffline = true; // on the first run we may not be registered yet, so connect even if deauthorized
            getApp().getPeer().connectCPC(possibleOffline, 1000L * 50L);
        }

        // Periodically retry auto-register
        autoRegisterCheck = new CPCAutoRegisterRetry(getApp());
        SystemWatcher.addSystemCheck(autoRegisterCheck);
    }

    @Override
    protected void initPeer(PeerLocation loc) {
        super.initPeer(loc);

        // connection test code
        connClient = new ConnectionDiscoveryClient(peer, this);
        try {
            peer.addDMZAgent(connClient);
        } catch (AgentExistsException e) {
            log.warn("Connection Test agent already exists! " + e, e);
        }

        // add the transfer agent
        try {
            FileTransferAgent fileTransferAgent = FileTransferService.getInstance().getPeerAgent();
            peer.addDMZAgent(fileTransferAgent);
        } catch (AgentExistsException e) {
            log.warn("FileTransferAgent already exists! " + e, e);
        }
    }

    @Override
    public boolean isPortMappingEnabled() {
        return getApp().getConfig().servicePeer.portMappingEnabled.getValue();
    }

    @Override
    public RemotePeer getServerRemotePeer() {
        return getCPC();
    }

    /**
     * Discovery runs only while logged in to the authority and while some remote peer is in use.
     * If no remote peer is in use, a running client is stopped. If logged out, the client is left
     * as it is.
     */
    public void startConnectionDiscovery() {
        if (connClient != null) {
            if (isCPCLoggedIn()) {
                // Only run connection discovery if we have remote peers in use
                PeerLayer p = getPeer();
                // -1 is used as our guid when the peer layer is not yet created.
                long myGuid = p != null ? p.getGuid() : -1L;
                boolean usingRemote = getApp().getModel().getSocial().hasRemotePeersInUse(myGuid);
                if (usingRemote) {
                    connClient.start(false);
                } else {
                    connClient.stop();
                }
            } else {
                log.debug("Not logged into authority, do not start connection discovery.");
            }
        }
    }

    private void stopConnectionDiscovery() {
        if (connClient != null) {
            connClient.stop();
        }
    }

    public void wakeupConnectionDiscovery() {
        if (connClient != null) {
            connClient.wakeup();
        }
    }

    public void forceStartConnectionDiscovery() {
        if (connClient != null) {
            connClient.start(true);
        }
    }

    public ConnectionDiscoveryClient getConnectionDiscoveryClient() {
        return connClient;
    }

    @Override
    public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
        // A change in local addresses may make peers reachable again, so the connect backoff is
        // cleared.
        resetConnectAttempts();
    }

    /**
     * Start listening. If that fails on a specific address, the configured address is reverted to 0.0.0.0.
     *
     * @throws PeerException
     */
    @Override
    protected void listen() throws PeerException {
        try {
            peer.listen();
            log.info("Backup LISTENING on {}", app.getListenLocation());
            startConnectionDiscovery();
        } catch (PeerException e) {
            PeerLocation location = peer.getLocation();
            if ("0.0.0.0".equals(location.getAddress())) {
                throw e;
            }
            String revertedAddress = HostAndPortUtil.from("0.0.0.0", location.getPort());
            log.warn("Failed to start peer on {}. Reverting address to {}", location, revertedAddress);
            getApp().getMyComputer().setAddress("0.0.0.0");

            ServiceConfig config = getApp().getConfig();
            config.location.setValue(revertedAddress);
            config.save();
        }
    }

    @Override
    public void stop() {
        super.stop();

        stopConnectionDiscovery();

        SystemWatcher.removeSystemCheck(autoRegisterCheck);
    }

    /**
     * Removes every peer before stopping. Listeners and system checks are removed too and are not
     * added back by start, which re-adds only the auto-register check.
     */
    public void deauthorize() {
        if (peer != null) {
            PeerGroup list = peer.getPeerGroup();
            List<RemotePeer> peers = list.getPeers();
            for (RemotePeer p : peers) {
                list.removeAndDisconnectPeer(p.getGuid());
            }
        }
        removeConfigListeners();
        removeSystemChecks();

        stop();
    }

    private void addConfigListeners() {
        getApp().getConfig().servicePeer.authority.addListener(listener, ServicePeerConfig.Events.AuthorityModifiedEvent.class);
        getApp().getConfig().servicePeer.listenForBackup.addListener(listener, ServicePeerConfig.Events.ListenForBackupModifiedEvent.class);
        getApp().getConfig().location.addListener(listener, ServiceConfig.Events.LocationModifiedEvent.class);
    }

    private void removeConfigListeners() {
        getApp().getConfig().servicePeer.authority.removeListener(listener);
        getApp().getConfig().servicePeer.listenForBackup.removeListener(listener);
        getApp().getConfig().location.removeListener(listener);
    }

    private void addSystemChecks() {
        SystemWatcher.addSystemCheck(cpcConnectCheck);
        SystemWatcher.addSystemCheck(cpcSafetyCheck);
        SystemWatcher.addSystemCheck(reauthCheck);
        SystemWatcher.addSystemCheck(cpcAlertCheck);
    }

    private void removeSystemChecks() {
        SystemWatcher.removeSystemCheck(cpcConnectCheck);
        SystemWatcher.removeSystemCheck(cpcSafetyCheck);
        SystemWatcher.removeSystemCheck(reauthCheck);
        SystemWatcher.removeSystemCheck(cpcAlertCheck);
    }

    // CLIENT SETUP MESSAGES

    @Override
    protected void onJoined(RemotePeer remotePeer) {
        log.trace("PeerController.onJoined {}", remotePeer);
        long myGuid = app.getMyGuid();

        // Look up the peer connect info from the model so we can reveal it's identity, get details, etc.
        PeerConnectInfo them = getApp().getModel().getPeerNetwork().getPeerConnectInfo(ComputerGuid.of(remotePeer.getGuid()));

        if (them == null) {
            // Unknown to the peer network, this not a connection we should allow.
            log.warn("Closing connection to unknown peer, peerId=" + remotePeer.getGuid());
            remotePeer.disconnect();
            return;
        }

        // Instigator checks
        // - Always the instigator on a direct connection
        // - Always the instigator if they are the authority or a server
        // - Otherwise base it on the guid to establish a connection.
        boolean instigator;
        if (remotePeer.isDirect()) {
            instigator = true;
        } else {
            // Authority or server peers always open the handshake, and other peers follow guid
            // order.
            instigator = them.isAuthority() || them.isServer() || myGuid < them.getGuid().asPrimitive();
        }

        // Only send the version message if this is the instigator
        if (instigator) {
            // Special CPC (Authority) Endpoint Version Handshaking
            if (them.isAuthority()) {
                // Send a VersionAuthorityMessage instead
                HandshakeMessage.VersionAuthorityMessage.Builder versionMsgBuilder = HandshakeMessage.VersionAuthorityMessage.newBuilder();
                // Set the main version, service type, and the minimum version expected, etc
                versionMsgBuilder.setVersion(CPVersion.getVersion());
                versionMsgBuilder.setServiceType(CoreStructure.ServiceType.CRASHPLAN);
                versionMsgBuilder.addProperties(SharedProtoAdapter.createKVP("minimumVersion", CPVersion.getMinimumVersion()));
                versionMsgBuilder.addProperties(SharedProtoAdapter.createKVP("endpoint.build", CPVersion.getBuildNumber()));
                // Add computer props
                Properties computerProps = new Properties();
                getApp().addComputerProperties(computerProps);
                versionMsgBuilder.addAllProperties(SharedProtoAdapter.toProtoKeyValuePairs(computerProps));
                sendMessage(remotePeer, ProtoFactory.wrapMessage(versionMsgBuilder.build()));
            } else {
                // A storage server that is still in the social network gets the slave version
                // message. One that is known only through a plan network gets the storage version
                // request.
                if (them.isStorageServer()) {
                    if (getApp().getModel().getPeerNetwork().isInSocialNetwork(them.getGuid())) {
                        boolean using = them.isTarget();
                        log.debug("Joined Storage in V1 SocialNetwork [using={}], {}", using, them);
                        sendSlaveVersionMessage(them, using);
                    } else {
                        log.debug("Joined Storage in V2 PlanNetwork only, {}", them);
                        sendStorageVersionMessage(remotePeer);
                    }
                } else {
                    sendMessage(remotePeer, new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
                }
            }
        }
    }

    /**
     * Send a message to the CPC slave connecting with them.
     *
     * @param c
     * @param usingStorageNode
     */
    public void sendSlaveVersionMessage(PeerConnectInfo c, boolean usingStorageNode) {
        long remoteGuid = c.getGuid().asPrimitive();
        RemotePeer remotePeer = getRemotePeer(remoteGuid);
        if (remotePeer != null && remotePeer.isConnected()) {
            final DataKey loginKey = getApp().getDataKeyStorage().getLoginKey();
            final boolean providerAuthority = c.isProviderAuthority();
            final boolean providerDestination = c.isProviderDestination();
            final long masterClusterGuid;
            // use the cluster guid for the cluster master, otherwise we just use the normal
            // authority guid.
            if (providerDestination && !providerAuthority) {
                // provider authority is our master cluster
                masterClusterGuid = c.getClusterGuid().asPrimitive();
                log.trace("SlaveVersionMessage:: provider destination but not provider authority. Using provider authority guid as masterClusterGuid={}", masterClusterGuid);
            } else if (c.isRestoreServer() && c.isStorageServer() && (c.getClusterGuid() != null) && !providerAuthority) {
                // hybrid storage/restore server, use its cluster guid
                masterClusterGuid = c.getClusterGuid().asPrimitive();
                log.trace("SlaveVersionMessage:: hybrid storage server belonging to another computer we own so use provider authority guid as masterClusterGuid={}", masterClusterGuid);
            } else {
                // everybody else just uses the normal authority guid
                masterClusterGuid = getApp().getCPC().getAuthorityGuid();
                log.trace("SlaveVersionMessage:: use normal authority guid as masterClusterGuid={}", masterClusterGuid);
            }
            log.debug("SlaveVersionMessage:: guid={}, providerAuthority={}, providerDestination={}, masterClusterGuid={}", remoteGuid, providerAuthority, providerDestination, masterClusterGuid);
            // create the slave version message with the master cluster info
            CPCSlaveVersionMessage msg = new CPCSlaveVersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion(), loginKey, masterClusterGuid, usingStorageNode);

            if (usingStorageNode) {
                // Include the mount version of our usage of the target.
                TargetComputerUsage usage = getApp().getModel().getSocial().getTargetComputerUsages(getApp().getMyGuid(), remoteGuid);
                if (usage != null) {
                    msg.setMountVersionTx(usage.getMountVersionTx());
                }
            }

            // destination guids
            List<Long> destinationGuids = new ArrayList<>();
            // For a provider authority, the destinations are all provider destinations we use
            // under its cluster guid. For a plain target, the destination is that target alone.
            // Otherwise the list is sent empty.
            if (providerAuthority) {
                msg.setIncludeProviderSocialNetwork(true);
                long providerAuthorityGuid = c.getClusterGuid().asPrimitive();
                destinationGuids.addAll(getApp().getModel().getSocial().getProviderDestinationGuidsBeingUsed(providerAuthorityGuid));
            } else if (c.isTarget()){
                destinationGuids.add(Long.valueOf(c.getGuid().asPrimitive()));
            }
            msg.setDestinationGuids(destinationGuids);

            // Add computer props
            getApp().addComputerProperties(msg.getProperties());

            // Send slave version message
            sendMessage(remotePeer, msg);
        }
    }

    public void sendStorageVersionMessage(RemotePeer peer) {
        HandshakeMessage.StorageVersionRequest msg = HandshakeMessage.StorageVersionRequest.newBuilder()
                .setVersion(CPVersion.getVersion())
                .setMinimumVersion(CPVersion.getMinimumVersion())
                .build();
        sendMessage(peer, ProtoFactory.wrapMessage(msg));
    }

    /**
     * Pass received keep alive messages on to the backup controller.
     *
     * @param message
     */
    public void receiveMessage(KeepAliveMessage message) {
        getBackup().sendLastConnectedToAuthority(message.getRemoteGuid(), false);
    }

    @Override
    public void receiveMessage(VersionMessage msg) {
        // find the remote peer
        RemotePeer remotePeer = getRemotePeer(msg);
        if (remotePeer == null) {
            log.info("MISSING REMOTE PEER! Closing session.");
            msg.getSession().close();
            return;
        }
        long myGuid = app.getMyGuid();

        // Permissions Check: only permit connections if we are authorized and the remote computer is known.
        if (getApp().getModel().isAuthorized()) {
            long remoteGuid = remotePeer.getGuid();
            Computer them = app.getComputer(remotePeer.getGuid());
            if (them != null) {
                // Instigator checks
                // - Always the instigator on a direct connection
                // - Always the instigator if they are a server
                // - Otherwise base it on the guid to establish a connection.
                boolean instigator = remotePeer.isDirect() ? true : (them.isServer() || myGuid < remoteGuid);

                // A failed version check does not close the session here. It only reports the
                // disconnect code to the UI.
                boolean valid = PeerVersionValidator.validate(remoteGuid, msg);
                if (valid) {
                    getApp().connected(remoteGuid);
                } else {
                    IComputer.DisconnectedCode dcode = getDisconnectedCode(remoteGuid);
                    getApp().getUI().sendComputerDisconnected(remoteGuid, dcode, 0L);
                }
                getApp().writeAppLog();

                if (!instigator) {
                    sendMessage(remotePeer, new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
                }

                // wake up the connector
                getApp().getBackupController().wakeupConnector(false);
            } else {
                log.info("DENIED! Remote computer not found for guid={}", remotePeer.getGuid());
                msg.getSession().close();
            }
        } else {
            log.info("DENIED! Ignore connect, we are not authorized.");
            msg.getSession().close();
        }
    }

    /**
     * A broadcasted list of alerts to display for the user.
     *
     * @param msg
     */
    public void receiveMessage(CPCAlertListBroadcastMessage msg) {
        AlertModel alertModel = getApp().getModel().getAlerts();
        List alerts = msg.getAlerts();
        if (LangUtils.hasElements(alerts)) {
            Iterator iter = alerts.iterator();
            while (iter.hasNext()) {
                CustomAlert a = (CustomAlert) iter.next();
                alertModel.add(a);
            }
        }
        getApp().getModel().save();
        alertModel.notifyObservers();
    }

    // Additional Event Handling

    @Override
    public void handleEvent(DisconnectedEvent event) {
        super.handleEvent(event);

        RemotePeer remotePeer = event.getTargetPeer();

        getApp().getEventBus().post(new PeerDisconnectedEvent(remotePeer));

        // handle UI
        getApp().getUI().sendComputerDisconnected(remotePeer.getGuid(), IComputer.DisconnectedCode.UNREACHABLE, remotePeer.getNextRetryTime());

        // Check to see if we disconnected from our CPC, if so stop download manager
        RemotePeer cpc = getCPC();
        // The download manager is also stopped when no CPC peer exists at all, not only when the
        // peer that dropped is the CPC.
        if (cpc == null || remotePeer == cpc) {
            getApp().stopDownloadManager();
        }
    }

    public RemotePeer getCPC() {
        return getRemotePeer(getApp().getCPC().getGuid());
    }

    /**
     * Is this Endpoint currently 'logged in' to their Authority?
     *
     * @return true if connected and logged in false otherwise
     */
    public boolean isCPCLoggedIn() {
        RemotePeer cpc = getCPC();
        if (cpc != null) {
            Session session = cpc.getSession();
            if (session != null) {
                Boolean loggedIn = (Boolean) session.get("PAC.LOGGED_IN");
                return cpc.isConnected() && loggedIn != null && loggedIn;
            }
        }
        // Not logged in when there is no CPC peer or no session.
        return false;
    }

    /**
     * Returns null on success, meaning the request was handed to the CPC and not that the change
     * was accepted. The data key is re-wrapped with the new plain password, while the CPC receives
     * only the hashes.
     */
    public CPErrors.Error changePassword(final String currentPasswordHash, final String newPassword, final long sessionId) {
        log.trace("PeerController", "changePassword");

        // make sure we are online!
        RemotePeer cpcPeer = connectCPC(false);
        if (cpcPeer == null || !cpcPeer.isConnected()) {
            return new CPErrors.Error(CPErrors.Global.CPC_UNAVAILABLE, getApp().getCPC().getFullAddress());
        }

        String newPasswordHash = StringHasher.C42.hash(newPassword);
        DataKey dataKey = getApp().getModel().getDataKey();

        // secure the data key with the new password
        SecureDataKey secureDataKey = SecureDataKey.create(dataKey, newPassword);

        CPCChangePasswordMessage request = new CPCChangePasswordMessage(currentPasswordHash, newPasswordHash, secureDataKey);
        sendRequest(cpcPeer, request, Long.valueOf(sessionId));

        // no error occurred
        return null;
    }

    // MODEL

    @Override
    public void modelChanged(Model model) {
        log.trace("PeerController", "modelChanged");
        if (model instanceof PeerNetwork) {
            modelChanged((PeerNetwork) model);
        }
    }

    @Subscribe
    public void onPlanNetworksUpdated(PlanNetworkUpdatedEvent event) {
        try {
            log.trace("PeerController", "PlanNetworkUpdatedEvent");
            modelChanged(getApp().getModel().getPeerNetwork());
        } catch (final Exception e) {
            log.warn("Failed to handle plan network update event={}", event, e);
        }
    }

    /**
     * Synchronize PeerNetwork with the Peer layer PeerGroups
     *
     * @param peerNetwork
     */
    private synchronized void modelChanged(PeerNetwork peerNetwork) {
        log.info(PeerNetwork.class.getSimpleName() + " has changed, updating peers.");
        boolean deauthorized = !getApp().getModel().isAuthenticated();
        if (peer == null || deauthorized) {
            // nothing to synchronize when stopped or not authenticated
            return;
        }

        PeerGroup list = peer.getPeerGroup();
        Map<Long, PeerConnectInfo> connectInfos = peerNetwork.getPeerConnectInfos();

        // Get a list of all the existing peers
        List<RemotePeer> peers = list.getPeers();

        // Remove the dead peers and disconnect the ones whose addresses changed
        for (RemotePeer p : peers) {
            PeerConnectInfo c = connectInfos.get(p.getGuid());
            if (c == null) {
                list.removeAndDisconnectPeer(p.getGuid());
            } else if (c.isAuthority()) {
                if (p.isEitherAddressDifferent(c.getLocation(), c.getPublicLocation())) {
                    // Our authority listen location has changed! Need to reconnect.
                    log.info("Reconnecting authority peer due to address changes. new: {} / {}, old: {} / {}", c.getLocation(), c.getPublicLocation(), p.getLocation(), p.getPublicLocation());
                    list.removeAndDisconnectPeer(p.getGuid());
                }
            }
            else if (c.isServer()) {
                if (p.isEitherAddressDifferent(c.getLocation(), c.getPublicLocation())) {
                    // Our destination listen location has changed! Need to reconnect.
                    log.info("Reconnecting destination peer due to address changes. new: {} / {}, old: {} / {}", c.getLocation(), c.getPublicLocation(), p.getLocation(), p.getPublicLocation());
                    list.removeAndDisconnectPeer(p.getGuid());
                }
            } else {
                if (p.isEitherAddressDifferent(c.getLocation(), c.getPublicLocation())) {
                    // Anybody else in the peer network can update their listen location at any time.
                    if (canDisconnect(c, p)) {
                        // Only disconnect and reconnect to these other endpoints if they are not ourself,
                        // not a child, and not a direct connection.
                        log.info("Reconnecting endpoint peer due to address changes. new: {} / {}, old: {} / {}", c.getLocation(), c.getPublicLocation(), p.getLocation(), p.getPublicLocation());
                        list.removeAndDisconnectPeer(p.getGuid());
                    }
                }
            }
        }

        // Add/update the connect info
        for (PeerConnectInfo c : connectInfos.values()) {
            addToPeerGroup(list, c);
        }

        // Redo the connection discovery in case anybody needs it.
        startConnectionDiscovery();
    }

    /**
     * Ourself, children and direct connections are never torn down because of an address change,
     * since their link does not depend on the advertised location.
     */
    private static boolean canDisconnect(PeerConnectInfo c, RemotePeer remotePeer) {
        return !c.isSelf() && !c.isChild() && !remotePeer.isDirect();
    }

    /**
     * Adds this peer to the peer group and connects to it if shouldConnectToPeer says so.
     * Peers without an address that are neither ourself nor a child are removed instead.
     */
    private void addToPeerGroup(PeerGroup peerGroup, PeerConnectInfo c) {
        if (!c.isSelf() && !c.isChild() && !LangUtils.hasValue(c.getAddress())) {
            peerGroup.removeAndDisconnectPeer(c.getGuid());
            return;
        }
        // update/create the peer
        PeerLocation location = c.getLocation();

        // Should we attempt to connect to this peer?
        boolean connect = shouldConnectToPeer(c);
        if (connect) {
            // Connect directly to ourself and children
            if (c.isSelf() || c.isChild()) {
                peerGroup.connectDirectPeer(location);
            } else {
                ILocation publicLocation = c.getPublicLocation();
                peerGroup.connectPeer(location, publicLocation);
            }
        } else {
            peerGroup.addPeerFromLocation(location);
        }
    }

    public final boolean shouldConnectToPeer(PeerConnectInfo c) {
        if (c.getGuid().asPrimitive() == getApp().getMyGuid()) {
            return true;
        }

        // Connect to our authority
        if (c.isAuthority()) {
            return true;
        }

        // Connect to backup sources/targets
        if (c.isSource() || c.isAvailableTarget()) {
            return true;
        }

        // Connect to restore servers
        if (c.isRestoreServer()) {
            return true;
        }

        // Connect to provider authority
        if (c.isProviderAuthority()) {
            return true;
        }

        // Eek who is this?
        return false;
    }

    /**
     * Send an alert to the CPC.
     * If it can't be sent, the alert is stored in the model for later sending, except for backup warning, backup
     * severe and archive corruption alerts.
     *
     * @param alert
     * @return true if the alert was sent
     */
    public boolean sendCPCAlert(IAlert alert) {
        boolean sent = false;

        // current authority cpc
        long cpc = getApp().getModel().getSocial().getCPC().getGuid();
        RemotePeer cpcPeer = getCPC();
        if (isConnected(cpc) && cpcPeer != null) {
            CPCAlertMessage request = new CPCAlertMessage(alert);
            sent = sendRequest(cpcPeer, request);
        } else {
            log.warn("Unable to send alert to CPC, CPC is not connected. alert={}", alert.getGuid());
        }

        // Not sent, store it for later sending
        if (!sent && !(alert instanceof BackupWarningAlert) && !(alert instanceof BackupSevereAlert) && !(alert instanceof BackupArchiveCorruptionAlert)) {
            log.info("Unable to send alert to CPC, store for later sending. alert={}", alert);
            getApp().getModel().addCPCAlert(alert);
            getApp().getModel().save();
        }
        return sent;
    }

    public boolean sendCPCRequest(IRequestMessage message) {
        // current authority cpc
        return super.sendRequest( getCPC(), message );
    }

    public boolean sendProviderAuthorityRequest(long providerAuthorityGuid, IRequestMessage message) {
        ProviderSocialNetworkModel pm = getApp().getModel().getProviderSocial(providerAuthorityGuid);
        if (pm != null) {
            Computer providerAuthority = pm.getProviderAuthority();
            if (providerAuthority != null) {
                RemotePeer remotePeer = getRemotePeer( providerAuthority.getGuid() );
                return super.sendRequest( remotePeer, message );
            }
        }
        return false;
    }

    public boolean sendCPCGetConfig(Object context) {
        // make sure we are online!
        connectCPC(false);

        RemotePeer cpc = getCPC();
        if (cpc != null && cpc.isConnected()) {
            try {
                log.trace("Sending CPCGetConfigMessage.");
                return sendRequest(cpc, new CPCGetConfigMessage(), context);
            } catch (Exception e) {
                DebugException de = new DebugException("Exception sending CPCGetConfigMessage.", e);
                log.warn("" + de.getMessage(), de);
            }
        }
        return false;
    }

    public void handleEvent(final ServicePeerConfig.Events.AuthorityModifiedEvent event) {
        resetAuthorityAddress();
    }

    /**
     * Reset CPC peer connection address and reconnect to this peer if its address changed.
     */
    public void resetAuthorityAddress() {
        RemotePeer cpcPeer = getCPC();
        String existingPeerAddress = cpcPeer != null ? cpcPeer.getLocation().getFullAddress() : null;

        Computer cpc = getApp().getCPC();
        AuthorityLocation auth = getApp().getConfig().servicePeer.authority.getValue();
        cpc.setAddress( auth.getFullAddress() );
        if (LangUtils.hasValue(auth.getSecondaryAddress())) {
            cpc.setPublicAddress( auth.getSecondaryAddress() );
        }

        // Keep the transport public key in sync with the config.
        if (auth.getTransportPublicKey() != null) {
            cpc.setTransportPublicKey( auth.getTransportPublicKey() );
        }

        getApp().getModel().getSocial().notifyObservers();

        log.info("Authority address reset! cpc={}", cpc);
        if (LangUtils.hasValue(existingPeerAddress) && !LangUtils.equals(existingPeerAddress, cpc.getFullAddress()) ) {
            log.info("Authority address modified, disconnecting/reconnecting! existingPeerAddress={}, {}", existingPeerAddress, cpcPeer);
            cpcPeer.disconnect();
            connect(cpcPeer.getGuid());
        }
    }

    public void handleEvent(ServicePeerConfig.Events.ListenForBackupModifiedEvent event) {
        updateListen(false);
    }

    public void handleEvent(ServiceConfig.Events.LocationModifiedEvent event) {
        // Dev environments may opt to keep the current listen location
        boolean retainLocation = SystemProperties.isDevEnv() && SystemProperties.getOptionalBoolean("retainLocation", false);
        if (retainLocation) {
            return;
        }
        updateListen(true);
    }

    public void handleEvent(ConnectAttemptCycleFailedEvent event) {
        CPCConnectInviteRules.connectInvite(this, event.getTargetPeer());
    }

    public void handleEvent(ConnectionDiscoveryStatusEvent event) {
        ConnectionDiscoveryStatus status = event.getStatus();
        getApp().getUI().sendConnectionDiscoveryStatus(null, status);
        // When discovery has finished, a full reconnect cycle is started right away.
        if (!status.isRunning()) {
            // We're finished with the discovery task, try a complete reconnect cycle immediately
            resetConnectAttempts();
        }
    }

    private void resetConnectAttempts() {
        PeerLayer p = getPeer();
        if (p != null) {
            p.getPeerGroup().resetConnectAttempts();
        }
    }

    /**
     * Sync the peer with the current config.
     */
    private void updateListen(boolean addressChanged) {
        try {
            if (peer == null) {
                return;
            }

            boolean listening = app.isListenForBackup();
            PeerLocation loc = app.getListenLocation();
            PeerLocation pl = peer.getLocation();

            if (!listening || !loc.equals(pl)) {
                String cancelAddress = pl.getFullAddress();
                boolean cancel = peer.cancelListen();
                if (cancel) {
                    log.info("STOP listening on {}", cancelAddress);
                    stopConnectionDiscovery();
                }
            }

            if (listening) {
                peer.listen(loc);
                log.info("Backup LISTENING on {}", loc);

                startConnectionDiscovery();
            }

        } catch (PeerException e) {
            log.warn("Failed to update backup listen location to {}", app.getListenLocation(), e);
        }

        if (addressChanged) {
            // re-authorize whenever the address is changed
            Authorizer.reauthorize();

            // reset connect attempts after an address change
            resetConnectAttempts();
        }
    }

    /**
     * Send/connect to the CPC again.
     */
    public RemotePeer connectCPC(boolean evenIfDeauthorized) {
        return connectCPC(evenIfDeauthorized, WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN);
    }

    /**
     * Returns the CPC peer only when it is connected, either already or after a wait of up to
     * delay ms at its known location and then at each fallback. Returns null when stopped, when
     * there is no CPC peer, or when every attempt fails. With evenIfDeauthorized, a missing CPC
     * peer is first added to the peer group from the peer network's authority entry.
     */
    public RemotePeer connectCPC(boolean evenIfDeauthorized, long delay) {
        if (peer == null) {
            log.debug("Unable to connect to CPC, stopped.");
            return null;
        }

        RemotePeer cpc = getCPC();

        // Try to reconnect the CPC even though we aren't authorized.
        if (cpc == null && evenIfDeauthorized) {
            PeerConnectInfo c = getApp().getModel().getPeerNetwork().getAuthority();
            PeerGroup list = peer.getPeerGroup();
            addToPeerGroup(list, c);
            cpc = getCPC();
            // Tells the connect check that a connect has just been forced here. The 100 ms pause
            // gives the peer layer time to register the new peer before it is used.
            cpcConnectCheck.connected();
            // give it a moment
            ThreadUtils.delay(100L);
        }

        if (cpc != null) {
            // If we are already connected to the CPC then return it
            if (isConnected(cpc.getGuid())) {
                return cpc;
            }

            // Attempt to connect to the CPC via its known location
            Stopwatch sw = new Stopwatch();
            log.info("Attempting to connect to CPC. delay={}", delay);
            boolean connected = connect(cpc.getGuid(), delay, false);

            // Still known location works, return the connected CPC
            if (connected) {
                log.info("  Connected to CPC after {}", Formatter.getDurationString(sw.getElapsed()));
                return cpc;
            }

            // Couldn't connect to CPC via known location, try fall backs
            log.info("  Couldn't connect to CPC at known location, attempting to connect to CPC via authority fallbacks list");
            boolean connectedFallback = connectCPCViaFallbacks(cpc, delay);
            if (connectedFallback) {
                log.info("  Connected to CPC via fallback after {}", Formatter.getDurationString(sw.getElapsed()));
                return cpc;
            }
            log.warn("  Couldn't connect to CPC using authority fallbacks, nothing else to do.");
        } else {
            log.debug("Unable to connect to CPC, no peer.");
        }
        return null;
    }

    /**
     * Tries each authority fallback in turn by rewriting the CPC peer's locations in place. The
     * first fallback that connects is stamped, moved to the head of the fallback list and saved,
     * and the rewritten location is left on the peer. If none connects, the saved primary and
     * public locations are put back so the peer ends as it started.
     */
    private boolean connectCPCViaFallbacks(RemotePeer cpc, long delay) {

        // First store copy of currently used primary since we replace it each time.
        SecurePeerLocation primaryCopy = new SecurePeerLocation(cpc.getLocation());

        // Keep whether the transport public key may be requested.
        primaryCopy.setTransportPublicKeyRequestable(cpc.getLocation().isTransportPublicKeyRequestable());

        PeerLocation secondaryCopy = null;
        if (cpc.getPublicLocation() != null) {
            // Public locations are kept as plain peer locations.
            secondaryCopy = new PeerLocation(cpc.getGuid(), cpc.getPublicLocation());
        }

        // A fallback equal to the current peer is not rewritten, but a connect is still attempted
        // at the peer's current location, so the known location may be tried again here.
        for (AuthorityFallback fallback : getApp().getModel().getFallbacks().getFallbacks()) {
            if (!fallback.equalsRemotePeer(cpc)) {
                log.debug("  Updating authority location on PeerGroup for cpc from fallback list; fallback={}", fallback);

                // Work on a copy so the original can be restored below.
                SecurePeerLocation primary = new SecurePeerLocation(primaryCopy);

                // Skip fallbacks without a primary location.
                if (fallback.getPrimary() == null) {
                    log.debug("Both primary address on fallback and primary address on cpc were null, skipping this fallback; fallback={}", fallback);
                    continue;
                }
                primary.setAddress(fallback.getPrimary().getHost());
                primary.setPort(fallback.getPrimary().getPort());
                cpc.setLocation(primary);

                // No verification of secondary peer location, just set it if the fallback has a secondary.
                if (fallback.getSecondary() != null) {
                    cpc.setPublicLocation(new PeerLocation(cpc.getGuid(), fallback.getSecondary().getHost(), fallback.getSecondary().getPort()));
                }
            }

            boolean connected = connect(cpc.getGuid(), delay, false);

            if (connected) {
                log.debug("  Successfully connected to CPC via authority fallbacks list, moving to head of list; fallback={}", fallback);
                fallback.updateLastConnectedTs();
                getApp().getModel().getFallbacks().addFallback(fallback);
                getApp().getModel().save();
                return true;
            }
            log.debug("  Couldn't connect to CPC via authority fallback={}", fallback);
        }

        // Reset cpc back to model values
        log.debug("  Couldn't connect to any fallbacks, resetting CPC back to original state.");
        // The public location is only restored when one existed at the start. If the CPC had none
        // and a fallback set one, that fallback's public location remains after a total failure.
        cpc.setLocation(primaryCopy);
        if (secondaryCopy != null) {
            cpc.setPublicLocation(secondaryCopy);
        }
        return false;
    }

    /**
     * Disconect and remove the CPC from our PeerGroup.
     *
     */
    public boolean disconnectAndRemoveCPC() {
        boolean disconnected = false;
        log.info("DISCONNECT and REMOVE CPC");
        if (peer != null) {
            PeerGroup list = peer.getPeerGroup();
            disconnected = list.removeAndDisconnectPeer(getApp().getCPC().getGuid()) != null;
        }
        return disconnected;
    }

    /**
     * Set the CPC security key type.
     */
    public void sendSecurityKeyType(SecurityKeyType type, String dataPassword, String dataQuestion, String dataAnswer, DataKey customDataKey, Long uiSessionId) {
        RemotePeer cpc = connectCPC(false);
        if (cpc == null) {
            log.warn("Unable to set security key, CPC not connected. type={}", type);
            return;
        }

        boolean privatePassword = type.equals(SecurityKeyType.PrivatePassword);

        SecureDataKey secureDataKey = null;
        SecureDataKeyQA secureDataKeyQA = null;

        if (privatePassword) {
            final ServiceModel svcModel = getApp().getModel();

            secureDataKey = SecureDataKey.create(svcModel.getDataKey(), dataPassword);

            if (LangUtils.hasValue(dataQuestion)) {
                secureDataKeyQA = SecureDataKeyQA.create(svcModel.getDataKey(), dataQuestion, dataAnswer);
            }
        }

        CPCSecurityKeyTypeRequestMessage cpcMsg = new CPCSecurityKeyTypeRequestMessage(secureDataKey, secureDataKeyQA);
        app.getPeer().sendRequest(cpc, cpcMsg, new Object[] {uiSessionId, type, secureDataKey, secureDataKeyQA, customDataKey});
    }

    public void sendNotificationRequest(CPConstant.Notification notification, CPConstant.DeliveryMethod deliveryMethod, Map<CPConstant.NotificationParams, Object> params) {
        // current authority cpc
        long cpc = getApp().getModel().getSocial().getCPC().getGuid();
        RemotePeer cpcPeer = getCPC();
        if (isConnected(cpc) && cpcPeer != null) {
            CPCSendNotificationRequestMessage request = new CPCSendNotificationRequestMessage(notification, deliveryMethod, params);
            sendRequest(cpcPeer, request);
        } else {
            log.warn("Unable to send notification to CPC, CPC is not connected. notification={}, deliveryMethod={}", notification, deliveryMethod);
        }
    }

    /**
     * Validate that our social network makes sense.
     *
     * @param msg
     */
    public static boolean validateSocialNetwork(CPCSocialNetworkChangedMessage msg, ServiceConfig config) {
        if (msg == null || config == null) {
            // it's valid if it don't exist at all.
            return true;
        }
        if (!msg.isReset()) {
            // it's valid as a delta
            return true;
        }
        Set<Integer> userIds = new HashSet<>();
        Collection<User> users = msg.getUsers();
        Collection<Computer> computers = msg.getComputers();
        Set<Long> computerIds = new HashSet<>();

        for (User u : users) {
            userIds.add(u.getUserId());
        }

        for (Computer computer : computers) {
            computerIds.add(computer.getGuid());
        }

        // Verify that each computer has a user
        boolean cpcComputerExists = false;
        boolean myComputerExists = false;
        for (Computer c : computers) {
            if (!userIds.contains(c.getUserId())) {
                DebugException e = new DebugException("Invalid social network, missing user " + c.getUserId() + " for computer " + c.getGuid());
                log.warn(e.toString(), e);
                SocialNetworkModel.log(users, computers);
                return false;
            }

            if (c.isSelf()) {
                myComputerExists = true;
            }
            if (c.isCpc()) {
                cpcComputerExists = true;
            }
        }

        // Verify that my computer exists
        if (!myComputerExists) {
            DebugException e = new DebugException("Invalid social network, missing my computer.");
            log.warn(e.toString(), e);
            SocialNetworkModel.log(users, computers);
            return false;
        }

        // Verify that the cpc computer exists
        if (!cpcComputerExists) {
            DebugException e = new DebugException("Invalid social network, missing authority computer.");
            log.warn(e.toString(), e);
            SocialNetworkModel.log(users, computers);
            return false;
        }

        // Check the backup destinations exist, missing ones are only logged
        List<BackupSetConfig> sets = config.serviceBackup.backup.backupSets.values();
        for (BackupSetConfig set : sets) {
            List<DestinationConfig> destinations = set.destinations.values();
            for (DestinationConfig destination : destinations) {
                if (!computerIds.contains(destination.getId())) {
                    DebugException e = new DebugException("Invalid social network, missing destination=" + destination.getId());
                    log.warn(e.toString(), e);
                    SocialNetworkModel.log(users, computers);
                }
            }
        }

        return true;
    }

    @Override
    public void log() {
        super.log();
        log.info("PeerController.isCPCLoggedIn={}", isCPCLoggedIn());
    }
}
