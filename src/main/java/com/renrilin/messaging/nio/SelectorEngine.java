package com.renrilin.messaging.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

/**
 * Uses a SelectorListener to process keys in the selector.
 * 
 */
public class SelectorEngine implements Runnable, ISelectorEngine {

    private static final Logger log = LoggerFactory.getLogger(SelectorEngine.class);

    /**
     * Number of consecutive empty/null key batches in the selector before going into a rest. Or in english, how
     * many times select() will return with zero activity before the selector thread rests for a while.
     */
    private static int MAX_EMPTY_KEYS = 75;
    private static long NO_ACTIVITY_DELAY = 250; // Amount of time to rest after no activity from selector

    private final Object INTERESTOP_MONITOR[] = new Object[] {};

    private final Selector selector;
    private boolean shouldRun = false;
    private SelectorListener consumer;

    private Thread myThread;
    private final String threadName;

    String SELECTOR_ENGINE_THEAD_RESPAWN = "b42.cpc.selectorengine.thread.respawn";

    public SelectorEngine(SelectorListener consumer, String name) {
        try {
            this.consumer = consumer;
            this.threadName = name;
            this.selector = Selector.open();
        } catch (IOException e) {
            throw new RuntimeException(
                "Unexpected IO Exception constructing selector engine - e=" + e, e);
        }
    }

    /**
     * @see com.renrilin.messaging.nio.ISelectorEngine#start()
     */
    @Override
    public void start() {
        if (!shouldRun) {
            shouldRun = true;
            // shouldRun is not volatile and the check-then-set is unsynchronized, so concurrent
            // start() calls can each spawn a thread.
            myThread = new Thread(this, "Sel-" + threadName);
            myThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    log.error("Thread death! Thread {} has encountered an uncaught exception & will terminate", t.getName(),
                        e);

                    // The handler replaces myThread and passes itself to the new thread, so each
                    // respawn stays respawnable while the property is true (true when unset).
                    if (SystemProperties.getOptionalBoolean(SELECTOR_ENGINE_THEAD_RESPAWN, true)) {
                        log.info("Respawning selector thread after being killed by an uncaught exception");
                        myThread = new Thread(SelectorEngine.this, "Sel-" + threadName);
                        myThread.setUncaughtExceptionHandler(this);
                        myThread.start();
                    }
                }
            });
            myThread.start();
        } else {
            log.warn("SelectorEngine already running");
        }
    }

    /**
     * This should probably never be used unless you don't care about any existing connections.
     * 
     * @see com.renrilin.messaging.nio.ISelectorEngine#stop()
     */
    @Override
    public void stop() {
        String msg = "Selector shutting down...";
        log.info(msg);
        shouldRun = false;
        this.selector.wakeup(); // Interrupts any long (or inf) selects
    }

    /**
     * @see com.renrilin.messaging.nio.ISelectorEngine#isRunning()
     */
    @Override
    public boolean isRunning() {
        return shouldRun;
    }

    @Override
    public void run() {
        int emptyKeyCount = 0;
        while (shouldRun) {
            try {
                // Selector.wakeup() from stop(), registerChannel or changeInterestOps makes this
                // return early, possibly with no selected keys; those wakeups are what feed the
                // empty-key count below.
                selector.select(); // Blocks until there's something present
                // Entering this monitor after select returns blocks the loop until any
                // registerChannel or changeInterestOps call holding it finishes. Without it the
                // thread could re-enter select() before the change is applied and block on the old
                // interest set.
                synchronized (INTERESTOP_MONITOR) {
                    // Do nothing.
                    // Waits while a key's interest ops or a channel registration are being modified
                }

                Set<SelectionKey> keys = selector.selectedKeys();
                if (keys != null && !keys.isEmpty()) {
                    consumer.processKeys(keys);
                    emptyKeyCount = 0;
                    // The selected-key set is never cleared by the selector itself; without this
                    // clear, processed keys would be handed to the consumer again on the next
                    // pass.
                    keys.clear();
                    continue;
                } else if (emptyKeyCount++ > MAX_EMPTY_KEYS) {
                    if (log.isTraceEnabled()) {
                        log.trace("Selector resting - empty key count exceeded " + MAX_EMPTY_KEYS);
                    }
                    try {
                        synchronized (this) {
                            // Waits on this object, not the selector, so registrations or wakeups
                            // during the rest are not seen for up to NO_ACTIVITY_DELAY ms.
                            this.wait(NO_ACTIVITY_DELAY);
                            emptyKeyCount = 0;
                        }
                    } catch (InterruptedException e) {
                        log.info("Sleeping Selector Interrupted!");
                    }
                }
            } catch (NullPointerException e) {
                // Ignored and the loop continues; the stack trace is only logged in dev environments.
                if (SystemProperties.isDevEnv()) {
                    log.warn("Selector NullPointer", e);
                }
            } catch (ClosedSelectorException e) {
                // If we haven't been stopped and we catch a closed selector we should stop the
                // selector and exit.
                log.info("Selector closed exception - stopping!");
                // stop() only clears shouldRun, so the loop exits and the selector is closed
                // below.
                stop();
            } catch (CancelledKeyException e) {
                // If a key was canceled during processing this can be called. We don't wrap access to
                // keys, so we only know by a key that has been canceled when we try to access it.
                log.trace("Key cancelled - skipping");
                continue;
            } catch (Exception e) {
                try {
                    String msg = e.getMessage();
                    // Matched by message text only; such exceptions are logged at debug and the
                    // loop goes on.
                    if (msg != null && msg.indexOf("Operation not permitted") > -1) {
                        log.debug("EPOLL: Operation not permitted", e);
                        continue;
                    }
                    log.error("Selector Exception", e);
                } catch (Throwable e2) {
                    // Falls back to stderr if logging itself throws, so the selector thread keeps
                    // running.
                    e2.printStackTrace();
                }
            }
        }

        // close the selector to free any native resources.
        try {
            selector.close();
        } catch (IOException e) {
            log.warn("Failed to close NIO Selector", e);
        }

        log.info("SelectorEngine stopped.");
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.messaging.nio.ISelectorEngine#registerChannel(java.nio.channels.SelectableChannel, int,
     * java.lang.Object)
     */
    @Override
    public ISelectionKeyProxy registerChannel(SelectableChannel channel, int interest, Object att)
        throws IOException {
        ISelectionKeyProxy proxy = null;
        synchronized (INTERESTOP_MONITOR) {
            // Relinquish the select lock.
            this.selector.wakeup();
            SelectionKey key = channel.register(this.selector, interest, att);
            proxy = new SelectionKeyProxy(this, key);
        }
        return proxy;
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.messaging.nio.ISelectorEngine#addInterestOp(java.nio.channels.SelectionKey, int)
     */
    @Override
    public boolean addInterestOp(SelectionKey key, int op) {
        return changeInterestOps(key, op, true);
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.messaging.nio.ISelectorEngine#removeInterestOp(java.nio.channels.SelectionKey, int)
     */
    @Override
    public boolean removeInterestOp(SelectionKey key, int op) {
        return changeInterestOps(key, op, false);
    }

    /**
     * Atomically add/remove the interest operation.
     * 
     * @param op
     * @param add
     */
    private boolean changeInterestOps(SelectionKey key, int op, boolean add) {
        // An invalid or null key returns false without taking the monitor or waking the selector.
        if (key != null && key.isValid()) {
            synchronized (INTERESTOP_MONITOR) {
                try {
                    this.selector.wakeup();
                    int ops = key.interestOps();
                    // Reading and writing the ops under the monitor keeps concurrent add and
                    // remove calls from losing each other's bits.
                    key.interestOps(combineOps(ops, op, add));
                } catch (CancelledKeyException e) {
                    // This is normal if a client disconnected while we were modifying interested task.
                    // The interestOps throws a CancelledKeyException if the key was cancelled (normal if we are write
                    // listening and client disconnects).
                    log.trace("SelectorEngine - attempt to change ops on cancelled key");
                    return false;
                } catch (NullPointerException e) {
                    // Ignored; the interest ops are left unchanged.
                    log.trace("NPE changing interest ops...ignoring - key={}", key);
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @VisibleForTesting
    static int combineOps(int ops, int op, boolean add) {
        if (add) {
            return ops | op;
        } else {
            return ops & ~op;
        }
    }
}
