package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * A worker on its own thread: {@link #initialize()} once, then {@link #doWork()} and
 * {@link #delay()} in turn while running, then {@link #finish()}. {@link #stop()} ends the loop
 * after the current pass and calls {@link #wakeup()}, which notifies threads waiting on this
 * worker, so subclasses wait on it between passes. An exception from the work goes to
 * {@link #handleException(Throwable)}, which decides whether the loop goes on.
 */
public abstract class AWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(AWorker.class);

    private final String threadName;
    private volatile Thread thread;
    private volatile boolean running;
    private volatile boolean stopped = true;

    public AWorker(String threadName) {
        this.threadName = threadName;
    }

    public String getThreadName() {
        return this.threadName;
    }

    public void start() {
        start(false);
    }

    public void start(boolean daemon) {
        start(daemon, Thread.NORM_PRIORITY);
    }

    /**
     * Starts the worker thread, unless the worker is already running.
     */
    public synchronized void start(boolean daemon, int priority) {
        if (this.running) {
            return;
        }
        this.running = true;
        this.stopped = false;
        Thread t = new Thread(this, this.threadName);
        t.setDaemon(daemon);
        t.setPriority(priority);
        this.thread = t;
        t.start();
    }

    /**
     * Asks the loop to end; it does not wait for it, so a worker may stop itself.
     */
    public void stop() {
        this.running = false;
        wakeup();
    }

    public void wakeup() {
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Interrupts the worker thread, ending a blocking wait in progress.
     */
    public void interrupt() {
        Thread t = this.thread;
        if (t != null) {
            t.interrupt();
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * True before the first start and once the thread has finished.
     */
    public boolean isStopped() {
        return this.stopped;
    }

    protected void initialize() throws Exception {
    }

    protected abstract void doWork() throws Throwable;

    /**
     * The pause between passes; none by default.
     */
    protected void delay() throws InterruptedException {
    }

    /**
     * @return true to go on with the loop, false to stop it
     */
    protected abstract boolean handleException(Throwable e);

    protected void finish() throws Exception {
    }

    @Override
    public final void run() {
        // A worker restarted before this thread ended has a new thread; this one then leaves the
        // running and stopped flags to it.
        final Thread self = Thread.currentThread();
        try {
            initialize();
            while (this.running && this.thread == self) {
                try {
                    doWork();
                } catch (Throwable e) {
                    if (!handleException(e)) {
                        this.running = false;
                    }
                }
                if (this.running) {
                    try {
                        delay();
                    } catch (InterruptedException e) {
                        // an interrupt only cuts the pause short
                    }
                }
            }
        } catch (Throwable e) {
            log.warn("Exception in worker {}, {}", this.threadName, e.toString(), e);
        } finally {
            if (this.thread == self) {
                this.running = false;
            }
            try {
                finish();
            } catch (Throwable e) {
                log.warn("Exception finishing worker {}, {}", this.threadName, e.toString(), e);
            }
            if (this.thread == self) {
                this.stopped = true;
            }
        }
    }
}
