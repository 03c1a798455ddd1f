/*
 * Polls the addresses of all network interfaces on a background AWorker and tells registered
 * handlers which addresses appeared or disappeared since the previous poll. getInstance creates
 * and starts one shared watcher. The overridden hooks do the work: initialize fills the address
 * set, doWork diffs a fresh poll against the previous one, delay waits ten seconds,
 * handleException logs and pauses, and finish clears the state. The address set is guarded by its
 * own monitor and the handler set by the watcher instance. Handlers are called on a copy, outside
 * both locks.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;

/**
 * A little class to monitor network interfaces!  Periodically polls the addresses assigned to all network interfaces
 * and notifies the registered handlers of added and removed addresses.
 * <p/>
 * Because this is not event driven, there is somewhat of a lag time between interface changed notifications while this
 * class detects the changes.
 */
public class NetworkInterfaceWatcher extends AWorker {

    /**
     * Poll interval in milliseconds, so a change can take up to ten seconds to be reported.
     */
    private static final long DELAY = 10000;
    private static final Logger log = LoggerFactory.getLogger(NetworkInterfaceWatcher.class);
    private final Set<INetworkInterfaceHandler> handlers = new HashSet<INetworkInterfaceHandler>();
    /**
     * Addresses seen on the last poll; every read and write synchronizes on this set itself.
     */
    private final Set<InetAddress> addresses = new HashSet<InetAddress>();
    /**
     * Set by initialize and cleared by finish; while false, getAddresses fills the set on the
     * calling thread.
     */
    private boolean initialized;
    private static NetworkInterfaceWatcher instance;

    /**
     * Lazily creates and starts the singleton; synchronized on the class so concurrent first calls
     * still create only one watcher.
     */
    public synchronized static NetworkInterfaceWatcher getInstance() {
        if (instance == null) {
            instance = new NetworkInterfaceWatcher();
            instance.start(true);
        }

        return instance;
    }

    private NetworkInterfaceWatcher() {
        super("NIWatcher");
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * Guarded by this watcher's monitor; the handlers are held in a HashSet, so adding an equal
     * handler twice stores it once.
     */
    public final synchronized void addHandler(INetworkInterfaceHandler handler) {
        handlers.add(handler);
    }

    public final synchronized void removeHandler(INetworkInterfaceHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Returns a snapshot, so doWork can call handlers without holding the lock, and a handler may
     * add or remove handlers during its callback.
     */
    private synchronized final List<INetworkInterfaceHandler> getHandlers() {
        return new ArrayList<INetworkInterfaceHandler>(handlers);
    }

    public Set<InetAddress> getAddresses() {
        synchronized (addresses) {
            if (!initialized) {
                populateAddresses();
            }
            // Returns a copy, so callers and doWork can change it without touching the shared set.
            return new HashSet<InetAddress>(addresses);
        }
    }

    private void populateAddresses() {
        try {
            // Enumeration happens before the lock; if it throws, the set keeps its previous
            // contents instead of being cleared.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            synchronized (addresses) {
                // Clearing and refilling under one lock means no reader sees a half-built set.
                addresses.clear();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface itef = interfaces.nextElement();
                    Enumeration<InetAddress> ie = itef.getInetAddresses();
                    while (ie.hasMoreElements()) {
                        InetAddress addr = ie.nextElement();
                        addresses.add(addr);
                    }
                }
                log.trace("Done populating inet addresses: {}", addresses);
            }
        } catch (SocketException e) {
            DebugException d = new DebugException("SocketException getting network interfaces! " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    @Override
    protected void initialize() throws Exception {
        super.initialize();
        populateAddresses();
        initialized = true;
    }

    @Override
    protected void doWork() throws Throwable {
        // put copy of current addresses in our removed set
        Set<InetAddress> removed = getAddresses();
        // get latest list of addresses
        populateAddresses();
        // Example: last poll {A, B}, this poll {B, C}, so added becomes [C] and removed is trimmed
        // down to {A}.
        List<InetAddress> added = new ArrayList<InetAddress>();
        synchronized (addresses) {
            // find addresses that we did not have the last time
            for (InetAddress addr : addresses) {
                if (!removed.contains(addr)) {
                    added.add(addr);
                }
            }

            // keep only the addresses from last time that are no longer available
            Iterator<InetAddress> iterator = removed.iterator();
            while (iterator.hasNext()) {
                InetAddress addr = iterator.next();
                if (addresses.contains(addr)) {
                    iterator.remove();
                }
            }
        }

        // Handlers are called only when something changed, on the watcher thread, with added as a
        // list and removed as a set.
        if (added.size() > 0 || removed.size() > 0) {
            List<INetworkInterfaceHandler> copy = getHandlers();
            log.info("NIW:: Changed - added: {}, removed={}", added, removed);
            for (INetworkInterfaceHandler handler : copy) {
                handler.changedAddresses(added, removed);
            }
        }
    }

    @Override
    protected void delay() throws InterruptedException {
        super.delay();
        long delay = DELAY;
        // Waits on this watcher's monitor for DELAY milliseconds.
        ThreadUtils.wait(this, delay);
    }

    @Override
    protected void finish() throws Exception {
        super.finish();
        synchronized (addresses) {
            addresses.clear();
        }
        // Cleared so a getAddresses call before the next initialize repopulates instead of
        // returning the emptied set.
        initialized = false;
    }

    @Override
    protected boolean handleException(Throwable e) {
        Level lvl = Level.WARN;
        // Socket failures are logged at info level, all other throwables at warn.
        if (e instanceof SocketException) {
            lvl = Level.INFO;
        }
        DebugException d = new DebugException("NIW:: Exception in NetworkInterfaceWatcher! " + e, e);
        log.log(lvl, d.getMessage(), d);
        // An Error returns false at once; any other throwable waits 300000 ms (five minutes) on
        // this monitor and then returns true.
        if (e instanceof Error) {
            return false;
        }
        ThreadUtils.wait(this, 300000L);
        return true;
    }

    /**
     * Manual test that prints the initial addresses and logs changes. It restarts the watcher
     * after the first line of console input and stops it after the second.
     */
    public static void main(String args[]) {
        try {
            NetworkInterfaceWatcher watcher = NetworkInterfaceWatcher.getInstance();
            Collection<InetAddress> addresses = watcher.getAddresses();
            System.out.println("Initial addresses=" + addresses);

            watcher.addHandler(new INetworkInterfaceHandler() {

                public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
                    log.info("TEST: added={}", added);
                    log.info("TEST: removed={}", removed);
                }
            });
            watcher.start();
            NetworkInterfaceWatcher.waitForInput();
            log.info("Restarting watcher!");
            watcher.stop();
            watcher.start();
            NetworkInterfaceWatcher.waitForInput();
            log.info("Stopping watcher");
            watcher.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void waitForInput() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        in.readLine();
    }

    /**
     * Callback that doWork uses to report added and removed addresses.
     */
    public interface INetworkInterfaceHandler {

        void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed);
    }
}
