package com.renrilin.jna.fen;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 
 * File Event Notification based driver implementation of the IFileWatcherDriver interface.
 * 
 */
public class OpenSolarisFileWatcherDriver implements IFileWatcherDriver, IBackupPathsListener {

    private static final Logger log = LoggerFactory.getLogger(OpenSolarisFileWatcherDriver.class);

    /** Encapsulates event context to allow additions and removals of watched files and directories. */
    private FenContext context = new FenContext();

    /**
     * The queue is bounded to 100 events, so the reader thread blocks once the handler falls that
     * far behind.
     */
    private final int queueSize = 100;
    /** Shared buffer for events to be processed by the file watcher component. */
    private final BlockingQueue<FenEvent> queue = new LinkedBlockingQueue<FenEvent>(queueSize);

    /** Represents the client's file watcher implementation. Messages are routed to the watcher. */
    private FileWatcher watcher;

    /** Used to filter out directories/files that we aren't interested in seeing events for. */
    private final IBackupPathsRules rules;

    /** Processess events and stores them in the blocking queue. */
    private FenReaderThread reader;

    /** Processes events from the shared blocking queue, passing them to the client's file watcher implementation. */
    private FenHandlerThread handler;

    /** Scans the directory tree, registering any directories we're interested in with the event port. */
    private FenWorker worker;

    public enum State {
        UNKNOWN, STARTING, RUNNING, STOPPING, STOPPED
    };

    private State state = State.UNKNOWN;
    private Object stateChangeMutex = new Object();

    /**
     * 
     * 
     * @param rules
     *            Defined the rules that will filter out which directories and files are watched for events
     * @throws FenException
     */
    public OpenSolarisFileWatcherDriver(IBackupPathsRules rules) throws FenException {
        // The context is started and the reader thread launched here, but events are not handed to
        // a watcher until setFileWatcher moves the state to RUNNING.
        this.rules = rules;

        synchronized (stateChangeMutex) {
            context = new FenContext();

            try {
                context.start();
                // Waits half a second after starting the context before the reader thread begins
                // using it.
                Thread.sleep(500);
            } catch (FenException fe) {
                throw new FenException("Exception starting new FenContext", fe);
            } catch (InterruptedException ie) {
                throw new FenException("Exception waiting after starting new FenContext", ie);
            }

            this.reader = new FenReaderThread(queue, context);
            reader.start();
            // STARTING is the only state in which setFileWatcher will attach a watcher and start
            // the handler thread.
            state = State.STARTING;
        }
    }

    /**
     * Set the client's implementation of the FileWatcher interface. The watcher is the final consumer of the messages
     * observed by the rest of the system.
     * 
     * 
     * @param watcher
     *            Client's implementation of the watcher interface
     */
    @Override
    public void setFileWatcher(FileWatcher watcher) {
        synchronized (stateChangeMutex) {
            // Only the first call after construction takes effect; later calls, or calls after
            // stop, are logged and ignored.
            if (state != State.STARTING) {
                log.info("Attempt to set file watcher in state {}, expected STARTING", state);
                return;
            }

            this.watcher = watcher;
            this.handler = new FenHandlerThread(queue, watcher, context);
            handler.start();
            state = State.RUNNING;
        }
    }

    @Override
    public void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
        // A new call to startWatching stops any earlier scan, so only the latest set of paths is
        // being registered at a time.
        if (worker != null) {
            worker.stop();
        }

        worker = new FenWorker(paths, watchSubDirs, rules, context);
        // The scan runs on its own unnamed thread, so this call returns before the paths are
        // registered.
        new Thread(worker).start();
    }

    @Override
    public void stop() {
        synchronized (stateChangeMutex) {
            // Calling stop again while stopping or once stopped does nothing, so it can be called
            // more than once.
            if (state == State.STOPPING) {
                log.info("Driver already stopping, exiting");
                return;
            }

            if (state == State.STOPPED) {
                log.info("Driver is already stopped");
                return;
            }

            state = State.STOPPING;

            // Shutdown order is worker, then reader, then context, then handler. This stops new
            // registrations and reads before the event source is closed, and lets the handler
            // drain after that.
            if (worker != null) {
                worker.stop();
            }

            if (reader != null && reader.isRunning()) {
                try {
                    reader.kill();
                    // Waits at most five seconds; if the reader is still alive, shutdown goes on
                    // anyway and only logs it.
                    reader.join(5 * 1000);

                    if (reader.isAlive()) {
                        log.info("Reader thread still alive");
                    } else {
                        log.info("Reader thread has been terminated");
                    }
                } catch (InterruptedException ie) {
                    log.info("Interrupted while waiting for reader thread to die", ie);
                }
            }

            try {
                context.stop();
            } catch (FenException fe) {
                log.info("Exception closing FenContext", fe);
            }

            if (handler != null && handler.isRunning()) {
                try {
                    handler.kill();
                    // The handler gets at most one second before stop goes on to notify the
                    // watcher.
                    handler.join(1 * 1000);

                    if (handler.isAlive()) {
                        log.info("Handler thread still alive");
                    } else {
                        log.info("Handler thread has been terminated");
                    }
                } catch (InterruptedException ie) {
                    log.info("Interrupted while waiting for handler thread to die", ie);
                }
            }

            // The watcher is only set once setFileWatcher has been called
            if (watcher != null) {
                watcher.finished();
            }
            // STOPPED is final. No method moves the driver out of it, so a stopped driver cannot
            // be restarted.
            state = State.STOPPED;
        }
    }

    @Override
    public synchronized void wakeup() {
        // nop
    }

    @Override
    public void stopWatchingAll(Collection<File> paths) {
        // This clears every watch by restarting the context rather than removing each path. The
        // paths argument is not used.
        if (worker != null) {
            worker.stop();
        }

        try {
            if (reader != null) {
                reader.kill();
                reader.join(5 * 1000);
                // Clearing the reader here makes the check below start a fresh reader thread on
                // the restarted context.
                reader = null;
            }
        } catch (InterruptedException ie) {
            log.info("Interrupted while waiting for reader thread to die", ie);
        }

        try {
            context.restart();
        } catch (FenException ioe) {
            log.info("IOException while waiting for FenContext to restart", ioe);
        }

        if (reader == null) {
            log.info("Starting reader thread");
            this.reader = new FenReaderThread(queue, context);
            reader.start();
        }
    }

    @Override
    public void addBackupDirectory(File path) throws Exception {
    }

    @Override
    public void addBackupFile(File path) throws Exception {
    }

    @Override
    public boolean hasBackupPaths() {
        // Always reports true, since the add methods above keep no record of paths.
        return true;
    }

}
