/*
 * Opens a connection to a location by asking a PAC script for proxy addresses. With no proxies it
 * connects directly on the caller's thread; otherwise a background worker tries each proxy in
 * order and falls back to a direct connection. The worker and the forwarding methods share the
 * volatile currentConnection field, which the worker overwrites on every attempt. While attempts
 * are running, callers therefore reach whichever proxy connection is currently pending.
 */
package com.renrilin.messaging.proxy;

import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.nio.ConnectionLifeCycleManager;
import com.renrilin.messaging.nio.Context;
import com.renrilin.messaging.nio.HttpProxyConnection;
import com.renrilin.messaging.nio.IConnection;
import com.renrilin.messaging.nio.IConnectionHandler;
import com.renrilin.messaging.proxy.pac.ProxyAutoConfig;
import com.renrilin.nio.DataBufferList;
import com.renrilin.utils.AWorker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * IConnection that reaches the real location through the proxies a PAC script returns, trying each
 * in turn and falling back to a direct connection. Every IConnection call is forwarded to
 * whichever connection is current, so calling them before connect() has set one throws
 * NullPointerException.
 */
public class ProxyAutoConfigConnection implements IConnection {

    private static final Logger log = LoggerFactory.getLogger(ProxyAutoConfigConnection.class);
    /**
     * Proxy address strings in the order the PAC script returned them. The worker tries them in
     * that order, parsing each one with Location.
     */
    private List<String> proxyServers = new ArrayList<String>();
    private final ILocation realLocation;
    private final IConnectionHandler messageHandler;
    /**
     * Used only for proxy attempts. The direct paths in connect() and the worker fallback pass
     * messageHandler instead.
     */
    private final IConnectionHandler proxyHandler;
    private final ConnectionLifeCycleManager connectionLifeCycleManager;
    /**
     * Written by the worker thread and read by caller threads through every forwarding method,
     * hence volatile.
     */
    private volatile IConnection currentConnection;
    private final ProxyAutoConfig pac;
    /**
     * Milliseconds, compared against differences of System.currentTimeMillis().
     */
    private static final long CONNECT_TIMEOUT = 2000L;

    public ProxyAutoConfigConnection(ILocation location, IConnectionHandler handler, ConnectionLifeCycleManager connectionLifecycleManager,
        ProxyAutoConfig proxyConfig) {
        this.realLocation = location;
        this.connectionLifeCycleManager = connectionLifecycleManager;
        this.messageHandler = handler;
        // Built once here and shared by every proxy attempt this object makes.
        this.proxyHandler = new ProxyConnectionHandler(location, handler);
        this.pac = proxyConfig;
    }

    public void connect() throws IOException {
        log.debug("PROXY:: new proxy connect for: {}", realLocation);
        try {
            // If PAC evaluation fails, the previous proxy list, empty at first, is kept, so
            // connect() then goes direct.
            this.proxyServers = pac.getProxies(realLocation);
        } catch (Exception e) {
            log.error("PROXY:: Failed to eval PAC file, skipping proxy connect", e);
        }
        if (!proxyServers.isEmpty()) {
            // Proxy attempts run on a worker thread, so connect() returns before any connection is
            // established.
            new ConnectWorker().start();
        } else {
            //no proxies for this location, just connect to it directly
            log.warn("PROXY:: No proxies available, connecting to real location: {}", realLocation);
            // Unlike the proxy path, this runs synchronously, so currentConnection is set before
            // connect() returns.
            InetSocketAddress remoteAddress = new InetSocketAddress(realLocation.getAddress(), realLocation.getPort());
            this.currentConnection = connectionLifeCycleManager.connect(messageHandler, remoteAddress);
        }
    }

    /**
     * Reads and writes the enclosing connection's fields directly; connect() starts one worker
     * only when the PAC list is non-empty.
     */
    class ConnectWorker extends AWorker {

        public ConnectWorker() {
            super("PROXY");
        }

        @Override
        protected void doWork() throws Throwable {
            long start = 0L;
            long elapsed = 0L;
            ProxyAutoConfigConnection connection = ProxyAutoConfigConnection.this;
            // Each proxy gets up to CONNECT_TIMEOUT (2000 ms), polled every 100 ms; the first one
            // that leaves state 0 is kept.
            for (String proxyAddr : connection.proxyServers) {
                // Reset for each proxy so that every attempt gets its own full timeout window
                // rather than sharing one budget.
                start = System.currentTimeMillis();
                elapsed = 0L;
                log.debug("PROXY:: Attempting proxy connect: {}->{}", proxyAddr, connection.realLocation.getFullAddress());
                try {
                    // A malformed address or a failing connect throws into the catch below, and
                    // the loop moves on to the next proxy.
                    Location proxyLocation = new Location(proxyAddr);
                    InetSocketAddress remoteAddress = new InetSocketAddress(proxyLocation.getAddress(), proxyLocation.getPort());
                    // Assigned before the connection completes, so forwarding calls made during
                    // the wait go to this pending proxy connection.
                    connection.currentConnection = connection.connectionLifeCycleManager.connect(connection.proxyHandler, remoteAddress, null,
                        HttpProxyConnection.class);
                    // wait until connected, failed or timed out
                    do {
                        // The delay comes before the first check, so every attempt waits at least
                        // 100 ms. For example, a proxy that fails at 350 ms is noticed on the
                        // fourth poll at about 400 ms, and one that never responds exits after
                        // about 20 polls.
                        ThreadUtils.delay(100L);
                        elapsed = System.currentTimeMillis() - start;
                    } while (elapsed < CONNECT_TIMEOUT && connection.currentConnection.getState() == 0
                        && connection.currentConnection.getContext().getFailureException() == null);
                    // Only the state decides the outcome: a state still 0 is cancelled whether it
                    // timed out or recorded a failure, and any nonzero state counts as success.
                    if (connection.currentConnection.getState() == 0) {
                        log.debug("PROXY:: Cancel proxy connect:{}->{}", proxyAddr, connection.realLocation.getFullAddress());
                        connection.connectionLifeCycleManager.cancelConnect(connection.currentConnection);
                    } else {
                        log.debug("PROXY:: Successful proxy connect:{}->{}", proxyAddr, connection.realLocation.getFullAddress());
                        break;
                    }
                } catch (Exception ex) {
                    // An exception here skips cancelConnect, so currentConnection keeps whatever
                    // the last successful assignment left in it.
                    log.warn("PROXY:: Connect caused exception:", ex);
                }
            }
            // After every proxy has failed or timed out, this goes direct with the plain message
            // handler rather than the proxy handler.
            if (connection.currentConnection == null || connection.currentConnection.getState() == 0) {
                // A null currentConnection means no proxy attempt got as far as assigning one.
                log.warn("PROXY:: proxy connect failed, trying real location: {}", connection.realLocation);
                InetSocketAddress remoteAddress = new InetSocketAddress(connection.realLocation.getAddress(), connection.realLocation.getPort());
                // Uses the plain connect overload, without the proxy connection class.
                connection.currentConnection = connection.connectionLifeCycleManager.connect(connection.messageHandler, remoteAddress);
            }
            // Reached on both the proxy-success path and the direct-fallback path.
            stop(); //we've done our job here
        }

        @Override
        protected boolean handleException(Throwable e) {
            // Catches anything escaping doWork, including failures of the direct fallback connect,
            // which are not retried.
            log.error("PROXY:: Serious error while attempting to connect via proxy.", e);
            // our work is done, stop!
            return false;
        }
    }

    @Override
    public byte getState() {
        // While the worker is still polling, this reports the pending proxy connection's state,
        // which may be 0.
        return currentConnection.getState();
    }

    @Override
    public void setState(byte state) {
        currentConnection.setState(state);
    }

    @Override
    public void write(DataBufferList dataBufferList) throws IOException {
        // Data written before the worker settles goes to whichever connection is current at that
        // moment.
        currentConnection.write(dataBufferList);
    }

    @Override
    public int read() throws IOException {
        return currentConnection.read();
    }

    @Override
    public DataBufferList getDataBufferList() throws IOException {
        return currentConnection.getDataBufferList();
    }

    @Override
    public void clearCurrentDataBufferList() {
        currentConnection.clearCurrentDataBufferList();
    }

    @Override
    public Context getContext() {
        return currentConnection.getContext();
    }

    @Override
    public void setContext(Context context) {
        currentConnection.setContext(context);
    }

    @Override
    public void close() {
        // Closes only the current connection; earlier timed-out attempts were already handed to
        // cancelConnect.
        currentConnection.close();
    }

    @Override
    public long getLastReadTime() {
        // Timing and rate figures reset to those of a new connection whenever the worker replaces
        // currentConnection.
        return currentConnection.getLastReadTime();
    }

    @Override
    public void setLastReadTime(long lastReadTime) {
        currentConnection.setLastReadTime(lastReadTime);
    }

    @Override
    public long getLastWriteTime() {

        return currentConnection.getLastWriteTime();
    }

    @Override
    public void setLastWriteTime(long lastWriteTime) {
        currentConnection.setLastWriteTime(lastWriteTime);
    }

    @Override
    public double getReadRateInBytesPerSec() {

        return currentConnection.getReadRateInBytesPerSec();
    }

    @Override
    public double getAverageReadRateInBytesPerSec() {
        return currentConnection.getAverageReadRateInBytesPerSec();
    }

    @Override
    public double getWriteRateInBytesPerSec() {

        return currentConnection.getWriteRateInBytesPerSec();
    }

    @Override
    public double getAverageWriteRateInBytesPerSec() {
        return currentConnection.getAverageWriteRateInBytesPerSec();
    }
}
