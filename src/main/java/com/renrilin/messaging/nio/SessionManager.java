/*
 * Keeps a registry of sessions keyed by session id and closes sessions on two triggers: a
 * background worker that periodically closes non-direct sessions idle longer than a configurable
 * limit, and network-interface notifications that close sessions bound to a removed local address.
 * The worker starts in the constructor and runs until close() stops it. Address watching is
 * registered only when the constructor flag asks for it. The map is concurrent so the worker, the
 * address handler and callers of add and remove can use it at the same time.
 */
package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages {@link Session} objects.
 * 
 * It also spawns a worker thread that periodically goes through all the sessions that are registered to check if they are 
 * still alive.
 *
 */
public class SessionManager implements NetworkInterfaceWatcher.INetworkInterfaceHandler {
    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);
    
    public static enum Config {
        /**
         * Each constant pairs a system property name with a default in milliseconds. getVal asks
         * SystemProperties on every call rather than caching, so each check or delay uses the
         * value current at that moment.
         */
        DISCONNECT_INACTIVITY("c42.sessionManager.disconnect.inactivity.timeout.ms", 25 * 60 * 60 * 1000), // 25 hours
        /**
         * Default is 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes between cleanup passes.
         */
        CLEANUP_THREAD_DELAY("c42.sessionManager.session.cleanup.delay", 30 * 60 * 1000); 

        private final String name;
        private final long   value;

        private Config(String name, long value) {
            this.name = name;
            this.value = value;
        }

        long getVal() {
            return SystemProperties.getOptionalLong(this.name, this.value);
        }
    }    

    /**
     * Adding a session whose id is already present replaces the earlier entry.
     */
    private final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();
    private final SessionManagerWorker worker = new SessionManagerWorker();
    
    SessionManager(boolean watchNetworkInterfaces) {
        // The cleanup worker runs from construction onward; close() is the only place here that
        // stops it.
        worker.start(true);
        if (watchNetworkInterfaces) {
            NetworkInterfaceWatcher.getInstance().addHandler(this);            
        }
    }
    
    void close() {
    	worker.stop();
    }
    
    void addSession(Session session) {
        sessions.put(session.getSessionId(), session);        
    }
    
    /**
     * True only if an entry with this session's id was present, even if that entry was a different
     * object with the same id.
     */
    boolean removeSession(Session session) {
        return (sessions.remove(session.getSessionId()) != null);
    }
    
    @VisibleForTesting
    public Map<Long, Session> getSessions() {
        // Returns a snapshot, so later adds and removes do not show up in the returned map.
        return ImmutableMap.copyOf(sessions);
    }
    
    int size() {
        return sessions.size();
    }

    @VisibleForTesting
    void checkSessions() {
        long now = Time.getNowInMillis();
        log.info(toString());
        for (Session session : sessions.values()) {
            // Direct sessions are never closed for inactivity.
            if (session.isDirect()) {
                continue;
            }
            // With the 25-hour default (90,000,000 ms), a session last active 26 hours ago gives
            // 93,600,000 and is closed; exactly 25 hours is kept, since the test is strict.
            long inactivity = now - session.getLastActivityTime();
            if (inactivity > Config.DISCONNECT_INACTIVITY.getVal()) {
                log.info("Closing a session with no activity! - session={}", session);
                // A failure closing one session is logged and the loop goes on to the remaining
                // sessions.
                try {
                    session.close();
                } catch (Throwable e) {
                    String msg = "Unexpected exception closing session! session=" + session + ", " + e;
                    log.warn(msg, new DebugException(msg, e));
                }
            }
        }
    }

    @Override
    public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
        // Added addresses need no action; only removals close sessions.
        if (removed.size() > 0) {
            for (InetAddress removedAddr : removed) {
                addressRemoved(removedAddr);                        
            }
        }
    }
    
    private void addressRemoved(InetAddress address) {
        List<Session> toClose = new ArrayList<Session>();
        // Matching sessions are only collected under the lock, and are closed after it is
        // released, so session.close() never runs while holding the map's monitor.
        synchronized (sessions) {
            for (Session session : sessions.values()) {
                Location localLocation = session.getLocalLocation();
                if (localLocation != null) {
                    String localAddress = localLocation.getAddress();
                    // The comparison is on the textual host address, so the location must hold the
                    // same string form that getHostAddress produces.
                    if (localAddress != null && localAddress.equals(address.getHostAddress())) {
                        toClose.add(session);
                    }                    
                }
            }
        }
        
        if (toClose.size() > 0) {
            for (Session session : toClose) {
                log.warn("Closing a session because the address was removed! - session=" + session + ", removed address=" + address);
                try {
                    session.close();
                } catch (Throwable e) {
                    String msg = "Unexpected exception closing session due to address removed! session=" + session + ", " + e;
                    log.warn(msg, new DebugException(msg, e));
                }                            
            }
        }
    }

    private class SessionManagerWorker extends AWorker { 
        public SessionManagerWorker() {
            super("SMW-" + Time.getNowInMillis());
        }
        
        @Override
        protected void doWork() throws Exception {
           checkSessions();
        }

        @Override
        protected void delay() throws InterruptedException {
            // Waits on the worker object itself for the configured delay before the next
            // checkSessions pass.
            ThreadUtils.wait(this, Config.CLEANUP_THREAD_DELAY.getVal());
        }

        @Override
        protected boolean handleException(Throwable e) {
            log.warn("Exception in SessionManagerWorker! {}", e, e);
            return true;
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "SessionManager[ size=" + size() + " ]";
    }
}
