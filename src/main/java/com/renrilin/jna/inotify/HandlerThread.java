package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread that gives directory change events found in the shared blocking queue to the watcher to be handled.
 */
public class HandlerThread extends Thread {

    private static final Logger log = LoggerFactory.getLogger(HandlerThread.class);
    private final BlockingQueue<JNAInotifyEvent> queue;
    private final FileWatcher watcher;
    private final InotifyManager manager;
    private boolean extended = false;
    private volatile boolean running = true;
    /**
     * Shared by all instances, so each handler thread gets a distinct name such as "inot-hand-1",
     * "inot-hand-2".
     */
    private static final AtomicInteger threadId = new AtomicInteger(1);

    /**
     * HandlerThread constructor
     * 
     * @param queue
     *            shared queue blocking queue object
     * @param manager
     *            manager
     * @param watcher
     *            file watcher
     */
    public HandlerThread(BlockingQueue<JNAInotifyEvent> queue, InotifyManager manager, FileWatcher watcher) {
        super("inot-hand-" + threadId.getAndIncrement());
        this.queue = queue;
        this.manager = manager;
        this.watcher = watcher;
        // Checked once here so that a self-delete can be reported through the extended callback
        // when the watcher supports it.
        extended = (watcher instanceof ExtendedFileWatcher);
    }

    @Override
    public void run() {
        log.info("Handler thread started");
        while (running) {
            try {
                JNAInotifyEvent event = queue.take();

                File f = getFile(event);
                if (f == null) {
                    // Events whose watch descriptor is no longer mapped, for example after an
                    // unwatch, are dropped.
                    continue;
                }

                String path = f.getAbsolutePath();
                // Read from the filesystem at handling time; a deleted or moved-away path is gone,
                // so the event's own directory flag counts too.
                boolean dir = f.isDirectory() || event.isDir();
                if (event.getType() == JNAInotifyEvent.Type.CREATE) {
                    watcher.fileCreated(path, dir);
                    if (f.isDirectory()) {
                        // New subdirectories are watched as they appear, so the watch tree follows
                        // creations.
                        manager.watch(f);
                    }
                } else if (event.getType() == JNAInotifyEvent.Type.MODIFY) {
                    watcher.fileModified(path, dir);
                } else if (event.getType() == JNAInotifyEvent.Type.DELETE) {
                    watcher.fileDeleted(path, dir);
                    manager.unwatch(f, event);
                } else if (event.getType() == JNAInotifyEvent.Type.DELETE_SELF) {
                    if (extended) {
                        ((ExtendedFileWatcher) watcher).fileSelfDeleted(path, dir);
                    } else {
                        watcher.fileDeleted(path, dir);
                    }
                    manager.unwatch(f, event);
                } else if (event.getType() == JNAInotifyEvent.Type.MOVED_FROM) {
                    // A move out is reported as a delete and a move in as a create; the cookie
                    // linking the pair is not used.
                    watcher.fileDeleted(path, dir);
                    manager.unwatch(f, event);
                } else if (event.getType() == JNAInotifyEvent.Type.MOVED_TO) {
                    watcher.fileCreated(path, dir);
                    if (f.isDirectory()) {
                        manager.watch(f);
                    }
                } else if (event.getType() == JNAInotifyEvent.Type.ATTRIB) {
                    watcher.fileModified(path, dir);
                }
            } catch (InterruptedException ie) {
                // An interrupt only ends the loop when it comes from kill, which has already
                // cleared running.
                log.info("Interruption while waiting on inotify event queue");
            }
        }
    }

    /**
     * Kills the handlerthread.
     */
    public void kill() {
        log.info("Handler thread killed");
        running = false;
        // The interrupt wakes a thread blocked in take so it sees running is false.
        interrupt();
    }

    /**
     * Returns the file represented by the event
     * 
     * @param event
     *            directory change event
     * @return file associated with the event.
     */
    private File getFile(JNAInotifyEvent event) {
        File f = manager.getFile(event.wd);
        if (f == null) {
            return null;
        }

        // Events on the watched directory itself carry no name and map to that directory; others
        // name a child within it.
        return ((event.name) != null) ? new File(f, event.name) : f;
    }

    /**
     * Returns whether the handler thread is running
     * 
     * @return true if the handler thread is running, false otherwise.
     */
    public boolean isRunning() {
        return running;
    }
}
