package com.ixlatra.common.net;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.event.PeerEvent;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.net.Network;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.net.PortMapping;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.UniqueTimestamp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

import net.sbbi.upnp.messages.UPNPResponseException;

/**
 * Runs reachability tests for this peer's listen port in order: the port from the last success,
 * the plain listen port, a UPnP mapping, a NAT-PMP mapping, and finally NAT traversal (port 0).
 * Each step runs only while the earlier ones have failed and the client is started.
 */
public final class ConnectionDiscoveryClient implements IPeerAgent, NetworkInterfaceWatcher.INetworkInterfaceHandler {

    private static final Logger log = LoggerFactory.getLogger(ConnectionDiscoveryClient.class);

    /**
     * Number of times to try failed port mapping requests
     */
    private static final int NUM_MAPPING_ATTEMPTS = 2;
    /**
     * 6 hours, in milliseconds
     */
    private static final long INTERVAL = 1000L * 60L * 60L * 6L;
    /**
     * 30 seconds to wait for a connection validation
     */
    private static final long ADVERTISE_DELAY = 30000L;
    /**
     * 7 hours, default port mapping lifetime 
     */
    private static final int MAPPING_LIFETIME_IN_SECONDS = 7 * 60 * 60;
    /**
     * UPnP error: only permanent leases supported => retry mapping with lifetime 0
     */
    private static final int PERMANENT_LIFETIME_ERROR_CODE = 725;
    /**
     * UPnP error: only wildcard allowed => retry mapping with wildcard external port
     */
    private static final int WILDCARD_ONLY_ERROR_CODE = 727;

    private final IConnectionTestProvider provider;

    /**
     * Main worker thread that runs the tests and then waits for a wake up call or the interval
     */
    private final Worker worker;

    private final PeerLayer owner;

    /**
     * The last four digits of our GUID
     * Is used as part of generating the external port for a port mapping
     */
    private final int lastFour;

    /**
     * The message listener
     */
    private final MessageReceiverProxy proxy;

    private boolean started;

    /**
     * Generates the unique test ids sent with advertise messages
     */
    private final UniqueTimestamp ut = new UniqueTimestamp();

    /**
     * The listen port for the peer layer connection
     */
    private int listenPort;

    /**
     * The IP address of the router
     */
    private String routerIp;

    private long testId;

    private boolean success;

    private int testPort;

    private ConnectionDiscoveryType testType = ConnectionDiscoveryType.Unknown;

    private ConnectionDiscoveryStatus status;

    private String externalAddress;

    private int externalPort = -1;

    /**
     * The ConnectionTestType for the last successful test
     */
    private ConnectionDiscoveryType externalType = ConnectionDiscoveryType.Unknown;

    /**
     * The UPnP instance - null if no current mapping
     */
    private UPnP uPnP;

    /**
     * The NatPMP instance - null if no current mapping
     */
    private NatPMP natPMP;

    /**
     * Monitor a test attempt and wait for either an advertise response or a timeout.
     */
    private final Object[] testMonitor = new Object[0];

    public ConnectionDiscoveryClient(PeerLayer owner, IConnectionTestProvider serverPeerProvider) {
        this.owner = owner;
        this.provider = serverPeerProvider;
        final String guid = String.valueOf(this.owner.getGuid());
        final int len = guid.length();
        // Takes the last four decimal digits of the GUID, or the whole GUID if it is shorter than
        // four digits. For example, GUID 123456789 gives 6789. A negative GUID would still parse,
        // because a short string like "-42" parses as an int.
        this.lastFour = Integer.valueOf(len > 3 ? guid.substring(len - 4) : guid);
        this.proxy = new MessageReceiverProxy(this);
        this.worker = new Worker();

        // Registers for interface changes so that any change of address triggers a new test run
        // through wakeup().
        NetworkInterfaceWatcher.getInstance().addHandler(this);
    }

    /**
     * Start the connection discovery worker thread, or wake it up if it is already running
     */
    public void start(boolean wakeup) {
        // The lock on worker makes checking the flag and starting the thread one step, so two
        // callers cannot both start a thread.
        synchronized (worker) {
            if (started && worker.isRunning()) {
                if (wakeup) {
                    worker.wakeup();
                }
                return; // only keep one thread running
            }
            started = true;
            log.info(msg("Starting..."));
            worker.start();
        }
    }

    /**
     * Stop the connection discovery worker thread and clear any port mapping
     */
    public void stop() {
        synchronized (worker) {
            this.started = false;
            worker.stop();
        }
        // Releases an advertise wait in progress, so the worker does not sit out the full 30 s
        // delay after stop.
        synchronized (testMonitor) {
            testMonitor.notifyAll();
        }
        // Runs after the worker is stopped, so the mapping and results are cleared without a test
        // run putting them back.
        clearMapping();
        resetResults();
        status = null;
        log.info(msg("Stopped."));
    }

    /**
     * Returns the current status of this tool
     * 
     * @return status will be null before the first test completes   
     */
    public ConnectionDiscoveryStatus getStatus() {
        return status;
    }

    /**
     * Publicly available method to query for the last external port found if it was successful.
     * 
     * @return external port if tests were successful or -1
     */
    public int getValidExternalPort() {
        return success ? externalPort : -1;
    }

    private void clearMapping() {
        if (externalPort > 0) {
            // UPnP deletes by external port, but NAT-PMP deletes by the internal listen port. This
            // matches how each mapping is keyed.
            if (externalType == ConnectionDiscoveryType.UPnP && uPnP != null) {
                log.info(msg("Clearing UPnP mapping."));
                uPnP.deletePortMapping(externalPort);
            } else if (externalType == ConnectionDiscoveryType.NatPMP && natPMP != null) {
                log.info(msg("Clearing NatPMP mapping."));
                natPMP.deletePortMapping(listenPort);
            }
        }
        // Both instances are always dropped, even when nothing was deleted, so the next run builds
        // fresh ones for the current router.
        uPnP = null;
        natPMP = null;
    }

    // IPeerAgent METHODS /////////////////////////////////////////////

    @Override
    public void sessionStartUp(Session session) throws AgentStartUpException {
        try {
            session.setMessageReceiver(proxy, ConnectionDiscoveryValidateMessage.class);
        } catch (Throwable e) {
            throw new AgentStartUpException(msg("startUp Exception!"), e);
        }
    }

    @Override
    public void sessionTearDown(Session session) {
        // do nothing
    }

    // MESSAGE HANDLERS ///////////////////////////////////////////////

    /**
     * Handles the validation sent back by the server for an advertised port; a matching
     * validation marks the current test as successful. The session is always closed.
     * 
     * @param message
     * @throws UnknownHostException 
     */
    public void receiveMessage(ConnectionDiscoveryValidateMessage message) throws UnknownHostException {
        try {
            final long testId = message.getTestId();
            final long peerId = message.getPeerId();
            // Rejects validations meant for another peer or for a test that is no longer waiting.
            // testId is reset to 0 once each wait ends, so a late reply never matches.
            if (peerId != owner.getGuid() || testId != this.testId) {
                log.warn(msg("INVALID connection validate msg! peerId=" + peerId + ", testId=" + testId));
                return;
            }
            final String externalAddress = InetAddressUtil.getAddressString(message.getAddress());
            if (log.isDebugEnabled()) {
                log.debug(msg("Received validate. testId=" + testId + ", peerId=" + peerId + ", externalAddress="
                        + externalAddress));
            }
            // Setting the result and notifying happen under the same monitor the advertiser waits
            // on, so the waiting thread sees success once it wakes.
            synchronized (testMonitor) {
                this.externalAddress = externalAddress;
                this.success = true;
                testMonitor.notifyAll();
            }
        } finally {
            // Runs in the finally block, so the session is closed even when the message is
            // rejected or parsing the address throws.
            Session session = message.getSession();
            if (session != null) {
                session.close();
            }
        }
    }

    // IMPLEMENTATION /////////////////////////////////////////////////

    /**
     * Initialises the current network configuration settings.
     */
    private void init() {
        // If either the listen port or the router IP differs from the last run, the old mapping is
        // cleared. This stops a mapping made for an earlier network from being tested or
        // confirmed.
        final int existingListenPort = this.listenPort;
        this.listenPort = 0;
        final PeerLocation location = owner.getLocation();
        if (location != null) {
            this.listenPort = location.getPort();
        }
        final boolean listenPortsMatch = existingListenPort == this.listenPort;
        final String existingRouterIp = this.routerIp;
        this.routerIp = Network.getRouterIP();
        final boolean routerIpsMatch = LangUtils.equals(existingRouterIp, this.routerIp);

        //Network configuration has changed since last run, clear and start from scratch
        if (!listenPortsMatch || !routerIpsMatch) {
            clearMapping();
            resetResults();
        }

    }

    private void resetResults() {
        this.externalAddress = null;
        this.externalPort = -1;
        this.externalType = ConnectionDiscoveryType.Unknown;
    }

    /**
     * Performs the connection tests
     */
    private void performTests() {
        try {
            log.info(msg("Starting tests..."));
            init();

            if (listenPort > 0) {
                success = false;
                testPort = -1;
                testType = ConnectionDiscoveryType.Unknown;

                // Tries the port from the previous success first, so a working setup is confirmed
                // again without making a new mapping.
                if (externalPort > 0 && started) // test the existing external port (just if running)
                {
                    int port = externalPort;
                    final ConnectionDiscoveryType type = externalType;
                    sendStatusEvent(true, port, type);
                    log.info(msg("Testing EXISTING port=" + port + ", type=" + type));
                    advertiseExternalPort(port, type);
                }

                if (!success && started) // test the default listen port (just if running)
                {
                    int port = listenPort;
                    final ConnectionDiscoveryType type = ConnectionDiscoveryType.Listen;
                    sendStatusEvent(true, port, type);
                    log.info(msg("Testing LISTEN PORT port=" + port));
                    advertiseExternalPort(port, type);
                }

                final boolean portMappingEnabled = provider.isPortMappingEnabled();
                if (portMappingEnabled) {
                    if (!success && started) // try UPnP
                    {
                        int port = createUPnPPortMapping();
                        if (port > 0) {
                            final ConnectionDiscoveryType type = ConnectionDiscoveryType.UPnP;
                            log.info(msg("Testing UPnP PORT port=" + port));
                            advertiseExternalPort(port, type);
                        }
                    }

                    if (!success && started) // try NatPMP
                    {
                        int port = createNatPMPPortMapping();
                        if (port > 0) {
                            final ConnectionDiscoveryType type = ConnectionDiscoveryType.NatPMP;
                            log.info(msg("Testing NatPMP PORT port=" + port));
                            advertiseExternalPort(port, type);
                        }
                    }
                } else {
                    log.debug(msg("Port mapping is disabled"));
                }

                // If every direct test fails, the result falls back to NAT traversal. This means a
                // run that completes with started set always ends as a success.
                if (!success && started) // success via NAT Traversal
                {
                    // go with nat traversal, external port id 0
                    success = true;
                    testPort = 0;
                    testType = ConnectionDiscoveryType.NatTraversal;
                }

                if (success) {
                    int toConfirmPort = testPort;
                    ConnectionDiscoveryType toConfirmType = testType;

                    if (toConfirmPort < 0) // shouldn't ever happen
                    {
                        log.info(msg("Invalid port, using 0 (NAT Traversal) - port=" + toConfirmPort));
                        toConfirmPort = 0;
                        toConfirmType = ConnectionDiscoveryType.NatTraversal;
                    }

                    // always confirm success (even if the external port hasn't actually changed)
                    log.info(msg("SUCCESS. Confirming port=" + toConfirmPort + ", type=" + toConfirmType));
                    confirmExternalPort(toConfirmPort, toConfirmType);
                    externalPort = toConfirmPort;
                    externalType = toConfirmType;
                }
            } else {
                log.warn(msg("Invalid listen port!"));
            }
        } catch (ServerUnavailable s) {
            log.info(msg("ServerUnavailable " + s));
        } catch (PeerException e) {
            log.warn(msg("PeerException " + e));
        } catch (Throwable e) {
            final DebugException d = new DebugException("Exception performing connection test " + e, e);
            log.warn(d.getMessage(), d);
        } finally {
            // send final status
            sendStatusEvent(false, externalPort, externalType);
        }
    }

    private void sendStatusEvent(boolean running, int port, ConnectionDiscoveryType type) {
        // send an event to let local people know the current status
        status = new ConnectionDiscoveryStatus(running, success, externalAddress, port, type);

        // send to the server
        final RemotePeer serverPeer = provider.getServerRemotePeer();
        if (serverPeer != null) {
            PeerEvent event = new ConnectionDiscoveryStatusEvent(owner, serverPeer, status);
            owner.publish(event);
        }
    }

    /**
     * Builds the external port as listenPort + lastFour + variance and keeps it within the valid
     * port range. For example, listen 4242, lastFour 6789, variance 1 gives 11032. A sum below
     * 1023 moves to 49152 + variance, and a sum above 65535 becomes 65534 - variance.
     */
    private int generateExternalPort(final int variance) {
        int p = listenPort + lastFour + variance;

        // move it up if it's a reserved port
        if (p < 1023) {
            p = 49152 + variance;
            log.warn(msg("Tmp external port < 1023, using " + p));
        }

        // move it down it's too large
        if (p > 65535) {
            p = 65534 - variance;
            log.warn(msg("Tmp external port > 65535, using " + p));
        }

        return p;
    }

    private int createUPnPPortMapping() {
        final String routerIp = this.routerIp;
        if (!LangUtils.hasValue(routerIp)) {
            return -1;
        }

        try {
            // Uses the local address of the server session, if there is one, so UPnP maps the
            // interface that actually reaches the server. Otherwise it passes null.
            String localAddress = null;
            final RemotePeer serverPeer = provider.getServerRemotePeer();
            if (serverPeer != null && serverPeer.isConnected()) {
                final Session s = serverPeer.getSession();
                if (s != null) {
                    Location l = s.getLocalLocation();
                    localAddress = l != null ? l.getAddress() : null;
                }
            }
            this.uPnP = new UPnP(localAddress);

            // Each attempt uses variance i, so a retry asks for a different external port than the
            // one that failed.
            for (int i = 0; i < NUM_MAPPING_ATTEMPTS; i++) {
                int externalPort = generateExternalPort(i);

                // send an event to let local people know the current status
                sendStatusEvent(true, externalPort, ConnectionDiscoveryType.UPnP);
                try {
                    PortMapping mapping = uPnP.createPortMapping(listenPort, externalPort, MAPPING_LIFETIME_IN_SECONDS);
                    if (mapping != null) {
                        // Returns the port the router actually granted, which may differ from the
                        // one requested.
                        return mapping.getExternalPort();
                    }
                } catch (final UPNPResponseException e) {
                    int errorCode = e.getDetailErrorCode();
                    // Error 725 retries once with lifetime 0 (a permanent lease). Error 727
                    // retries with external port 0, letting the router choose. Any other error
                    // code ends all attempts.
                    if (errorCode == PERMANENT_LIFETIME_ERROR_CODE) {
                        // Lifetime must be zero
                        final PortMapping mapping = uPnP.createPortMapping(listenPort, externalPort, 0);
                        if (mapping != null) {
                            return mapping.getExternalPort();
                        }
                    } else if (errorCode == WILDCARD_ONLY_ERROR_CODE) {
                        // External port must be wildcard
                        final PortMapping mapping = uPnP.createPortMapping(listenPort, 0, MAPPING_LIFETIME_IN_SECONDS);
                        if (mapping != null) {
                            return mapping.getExternalPort();
                        }
                    } else {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            log.info(msg("Exception creating UPnP port mapping - " + e));
        }
        return -1;
    }

    private int createNatPMPPortMapping() {
        final String routerIp = this.routerIp;
        if (!LangUtils.hasValue(routerIp)) {
            return -1;
        }

        try {
            InetAddress addr = InetAddress.getByName(routerIp);
            this.natPMP = new NatPMP(addr);

            for (int i = 0; i < NUM_MAPPING_ATTEMPTS; i++) {
                int externalPort = generateExternalPort(i);

                // send an event to let local people know the current status
                sendStatusEvent(true, externalPort, ConnectionDiscoveryType.NatPMP);

                PortMapping mapping = natPMP.createPortMapping(listenPort, externalPort, MAPPING_LIFETIME_IN_SECONDS);
                if (mapping != null) {
                    return mapping.getExternalPort();
                }
            }
        } catch (Exception e) {
            log.info(msg("Exception creating NAT-PMP port mapping - " + e));
        }
        return -1;
    }

    /**
     * Advertises the given port and test type to the connected test server and then
     * waits for a validation.  Blocks until a response is returned or timeout elapses.
     * 
     * @param port
     * @param type
     * @throws PeerException
     * @throws ServerUnavailable 
     */
    private void advertiseExternalPort(int port, ConnectionDiscoveryType type) throws ServerUnavailable, PeerException {

        // Does nothing once stopped, so tests that are skipped leave success false.
        if (this.started) {
            final RemotePeer serverPeer = getConnectedServer("Advertise port=" + port + ", type=" + type);
            synchronized (testMonitor) {
                try {
                    this.success = false;
                    this.testPort = port;
                    this.testType = type;
                    // Sets a fresh test id before sending, so only a validation for this advertise
                    // is accepted.
                    testId = ut.getNextTimestamp();

                    serverPeer.sendMessage(new ConnectionDiscoveryAdvertiseMessage(testId, port, type));
                    // Waits up to 30 s. The wait ends early on a validation reply or on stop(). On
                    // timeout, success stays false.
                    testMonitor.wait(ADVERTISE_DELAY);
                    // Clearing the id means any validation arriving after this point is rejected.
                    testId = 0;
                } catch (InterruptedException e) {
                    // no problem.
                }
            }
        }
    }

    /**
     * Confirms the external port and type as a result of a successful connection.
     * 
     * @throws PeerException
     * @throws ServerUnavailable 
     */
    private void confirmExternalPort(int port, ConnectionDiscoveryType type) throws ServerUnavailable, PeerException {
        // Does nothing once stopped, so a run that was interrupted does not report a result.
        if (this.started) {
            final RemotePeer serverPeer = getConnectedServer("Confirm port=" + port + ", type=" + type);
            serverPeer.sendMessage(new ConnectionDiscoverySuccessMessage(port, type));
        }
    }

    private RemotePeer getConnectedServer(String msg) throws ServerUnavailable {
        final RemotePeer serverPeer = provider.getServerRemotePeer();
        if (serverPeer == null || !serverPeer.isConnected()) {
            throw new ServerUnavailable(msg);
        }
        return serverPeer;
    }

    /**
     * Request the worker thread to wake and immediately perform a test.
     */
    public void wakeup() {
        worker.wakeup();
    }

    // INetworkInterfaceHandler METHODS ///////////////////////////////

    /**
     * Any changes, immediately wakeup this client and run a connection test
     * 
     * @param added
     * @param removed
     */
    @Override
    public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
        wakeup();
    }

    // OVERRIDES //////////////////////////////////////////////////////

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("ConnectionDiscoveryClient[");
        buffer.append("started = ").append(this.started);
        buffer.append(", listenPort = ").append(this.listenPort);
        buffer.append(", routerIp = ").append(this.routerIp);
        buffer.append(", testId = ").append(this.testId);
        buffer.append(", success = ").append(this.success);
        buffer.append(", externalAddress = ").append(this.externalAddress);
        buffer.append(", externalPort = ").append(this.externalPort);
        buffer.append(", externalType = ").append(this.externalType);
        buffer.append(", status = ").append(this.status);
        buffer.append(", uPnP = ").append(this.uPnP);
        buffer.append(", natPMP = ").append(this.natPMP);
        buffer.append(", owner = ").append(this.owner);
        buffer.append(", lastFour = ").append(this.lastFour);
        buffer.append(", worker = ").append(this.worker);
        buffer.append("]");
        return buffer.toString();
    }

    // HELPER CLASSES /////////////////////////////////////////////////

    private final class Worker extends AWorker {

        private boolean wakeup;

        public Worker() {
            super("CDCWorker");
        }

        /**
         * Start the worker thread, setting the wake up flag to false.
         */
        @Override
        public void start() {
            wakeup = false;
            super.start(true);
        }

        /**
         * Sets the wake up flag to true and immediately wakes up the main worker thread.
         */
        @Override
        public void wakeup() {
            synchronized (this) {
                wakeup = true;
                super.wakeup();
            }
        }

        /**
         * Performs the test and waits to be woken up again either by an 
         * external call OR after the main interval.
         * 
         * @throws Throwable
         */
        @Override
        protected void doWork() throws Throwable {
            performTests();
            synchronized (this) {
                // After an explicit wakeup the next run comes in 30 s instead of 6 hours, which
                // allows a quick recheck after a network change.
                long delay = wakeup ? ADVERTISE_DELAY : INTERVAL;
                wakeup = false;
                try {
                    wait(delay);
                } catch (InterruptedException e) { // something called an immediate wakeup  
                    // Clears the interrupt flag so the next test's monitor wait is not cut short
                    // at once.
                    Thread.interrupted();
                }
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            final DebugException d = new DebugException(msg("Exception in ConnToolWorker " + e), e);
            log.warn(d.getMessage(), d);
            // Returning true keeps the worker running after an exception in a test run.
            return true;
        }
    }

    private static final class ServerUnavailable extends Exception {
        private static final long serialVersionUID = -8324424112734021327L;

        public ServerUnavailable(String message) {
            super(message);
        }
    }

    public interface IConnectionTestProvider {

        public boolean isPortMappingEnabled();

        public RemotePeer getServerRemotePeer();

    }

    private String msg(String m) {
        return "CDC:: " + m + ", " + this;
    }
}
