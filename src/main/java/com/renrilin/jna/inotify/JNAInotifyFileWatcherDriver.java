/*
 * Connects a file-watcher front end to Linux inotify through a shared InotifyManager. The
 * constructor checks the platform, starts the manager and starts a reader thread that fills a
 * bounded event queue. setFileWatcher then starts a handler thread built on that same queue,
 * manager and watcher. startWatching hands the paths to a JNAInotifyWorker running on its own
 * thread, and stopWatchingAll cancels that worker and restarts the manager under a fresh reader.
 * The expected call order is constructor, then setFileWatcher, then any watching calls, then stop,
 * because stop reports completion through the watcher that setFileWatcher stored.
 */
package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.filewatcher.IBackupPathsRules;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class JNAInotifyFileWatcherDriver implements IFileWatcherDriver, IBackupPathsListener {
    private static final Logger log = LoggerFactory.getLogger(JNAInotifyFileWatcherDriver.class);

    private final InotifyManager manager = new InotifyManager();
    private ReaderThread reader;
    private HandlerThread handler;
    /**
     * Holds up to QUEUE_SIZE (100) events and is the only channel between the reader thread, which
     * produces events, and the handler thread, which consumes them.
     */
    private final BlockingQueue<JNAInotifyEvent> queue;
    private static final int QUEUE_SIZE = 100;
    private FileWatcher watcher;
    private final IBackupPathsRules rules;
    /**
     * Becomes true only after the manager and reader have both started, and stop clears it again.
     * While it is false, setFileWatcher and stop return without doing anything, so a second call
     * to stop is a no-op.
     */
    private final AtomicBoolean startedFlag = new AtomicBoolean(false);
    /**
     * Holds only the most recent worker. Each new watch request or clear request signals the
     * previous worker to stop before doing anything else.
     */
    private JNAInotifyWorker worker;

    /**
     * The platform check comes first, so an unsupported system fails before any native resource or
     * thread is created. Any failure while starting is rethrown as an IOException that carries
     * only the original exception's text.
     */
    public JNAInotifyFileWatcherDriver(IBackupPathsRules rules) throws IOException {
        this.rules = rules;
        if (!this.manager.isSupportedPlatform()) {
            throw new IOException("Platform is not supported, glibc: " + this.manager.getGlibcVersion() + ", kernel: "
                    + this.manager.getKernelVersion());
        }
        this.queue = new LinkedBlockingQueue<JNAInotifyEvent>(QUEUE_SIZE);
        try {
            this.manager.start();
            this.startReaderThread();
        } catch (Exception e) {
            throw new IOException("Unable to start InotifyManager - " + e);
        }
        this.startedFlag.set(true);
    }

    /**
     * The watcher stored here is the one that stop later notifies with finished(), so this method
     * must run before stop.
     */
    public synchronized void setFileWatcher(final FileWatcher watcher) {
        if (!this.startedFlag.get()) {
            return;
        }
        this.watcher = watcher;
        this.startHandlerThread();
    }

    /**
     * Teardown follows a fixed order: cancel the worker so no new watches are added, join the
     * reader and the handler for up to one second each, stop the manager, then notify the watcher.
     * The flag is cleared last.
     */
    public synchronized void stop() {
        if (!this.startedFlag.get()) {
            return;
        }
        if (this.worker != null) {
            this.worker.stop();
        }
        this.stopReaderThread();
        this.stopHandlerThread();
        log.info("All threads dead");
        this.manager.stop();
        this.watcher.finished();
        this.startedFlag.set(false);
    }

    private void startHandlerThread() {
        if (this.handler != null) {
            log.trace("startHandlerThread(): HandlerThread was not null, {}", this.handler);
        }
        log.info("Starting handler thread, FileWatcher class: {}", this.watcher.getClass().getName());
        this.handler = new HandlerThread(this.queue, this.manager, this.watcher);
        this.handler.start();
    }

    private void stopHandlerThread() {
        if (this.handler == null) {
            log.trace("stopHandlerThread(): HandlerThread was not null, {}", this.handler);
            return;
        }
        try {
            this.handler.kill();
            // join(1000) returns after at most one second whether or not the thread has ended, and
            // the field is cleared either way. If the wait is interrupted, the field keeps its old
            // reference.
            this.handler.join(1000);
            this.handler = null;
        } catch (InterruptedException ie) {
            log.info("Interrupted while waiting for handler thread to die", ie);
        }
    }

    private void startReaderThread() {
        if (this.reader != null) {
            log.trace("startReaderThread(): ReaderThread was not null, {}", this.reader);
            return;
        }
        log.info("Starting reader thread");
        this.reader = new ReaderThread(this.queue, this.manager);
        this.reader.start();
    }

    private void stopReaderThread() {
        if (this.reader == null) {
            log.trace("stopReaderThread(): ReaderThread was null");
            return;
        }
        try {
            this.reader.kill();
            this.reader.join(1000);
            this.reader = null;
        } catch (InterruptedException ie) {
            log.warn("Interrupted while waiting for reader thread to die", ie);
        }
    }

    @Override
    public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception {
        if (this.worker != null) {
            this.worker.stop();
        }
        this.worker = new JNAInotifyWorker(paths, watchSubDirs, this.rules, this.manager);
        new Thread(this.worker).start();
    }

    @Override
    public synchronized void wakeup() {
    }

    @Override
    public synchronized void stopWatchingAll(Collection<File> paths) {
        if (this.worker != null) {
            this.worker.stop();
        }
        this.stopReaderThread();
        try {
            this.manager.restart();
            this.startReaderThread();
        } catch (IOException ioe) {
            log.warn("IOException while waiting for InotifyManager to restart", ioe);
        }
    }

    public boolean hasBackupPaths() {
        return true;
    }

    public void addBackupFile(File path) throws Exception {
    }

    public void addBackupDirectory(File path) throws Exception {
    }

    /**
     * Delegates directly to the manager, so the count reflects whatever the manager currently
     * holds, including watches from a worker that is still running.
     */
    public int getWatchCount() {
        return this.manager.getWatchCount();
    }
}
