package com.renrilin.jna.fen;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.jna.libc.OpenSolarisLibc.FileEvent;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.concurrent.BlockingQueue;

/**
 * When running, pulls information off the BlockingQueue and processes it, signaling the watcher with the event
 * information.
 * 
 */
public class FenHandlerThread extends Thread {

    //---------------------//
    // Fields
    //---------------------//

    private static final Logger log = LoggerFactory.getLogger(FenHandlerThread.class);

    private final BlockingQueue<FenEvent> queue;
    private final FileWatcher watcher;
    private final FenContext context;

    private boolean running = true;

    //---------------------//
    // Constructors
    //---------------------//

    public FenHandlerThread(BlockingQueue<FenEvent> queue, FileWatcher watcher, FenContext context) {
        this.queue = queue;
        this.watcher = watcher;
        this.context = context;
    }

    //---------------------//
    // Methods
    //---------------------//

    @Override
    public void run() {
        // Only the first matching event type is handled per event, in the order modify, delete,
        // attrib, rename-from, rename-to.
        while (running) {
            try {
                // Blocks until an event is available; kill() interrupts this wait so the loop
                // rechecks running.
                FenEvent event = queue.take();
                log.trace("Event taken from queue: {}", event);
                File eventFile = new File(event.getPath());

                //----------------------------------//
                // Modifications to file
                //----------------------------------//
                if (event.containsEvent(FileEvent.FILE_MODIFIED)) {
                    // Modifications are only expected on files
                    if (event.isDirectory()) {
                        log.info("Unexpected FILE_MODIFIED event on directory, ignoring.  Path:  {}", event.getPath());
                        continue;
                    }
                    // The context has already setup another watch
                    watcher.fileModified(eventFile.getAbsolutePath(), eventFile.isDirectory());
                }

                //----------------------------------//
                // Deletion of file
                //----------------------------------//
                else if (event.containsEvent(FileEvent.FILE_DELETE)) {
                    watcher.fileDeleted(eventFile.getAbsolutePath(), event.isDirectory());
                    try {
                        // The context does not re-register deleted files, so drop the watch
                        context.unwatch(eventFile);
                    } catch (FenException fe) {
                        log.warn("Exception removing watch for file, watcher was not notified.  Path: {}", eventFile
                            .getAbsolutePath(), fe);
                    }
                }

                //----------------------------------//
                // Attribute change on directory means more files were added to the directory
                //----------------------------------//
                else if (event.containsEvent(FileEvent.FILE_ATTRIB)) {
                    // Attribute modifications are only expected on directories
                    if (!event.isDirectory()) {
                        log.info("Unexpected FILE_ATTRIB event on file, ignoring.  Path:  {}", event.getPath());
                        continue;
                    }
                    // TODO - There is an apparent race condition where the ATTRIB change comes in and attempts to
                    // determine files in the directory before all the files have been flushed to disk
                    // and subsequently detected and removed.
                    File[] children = eventFile.listFiles();
                    if (children == null) {
                        log.info("Unable to list children of directory, ignoring.  Path:  {}", event.getPath());
                        continue;
                    }
                    for (File child : children) {
                        // Check to see if there is a watch for this file already present.  We get attribute changes
                        // on parent directories when children are added/removed
                        if (!context.containsWatch(child)) {
                            try {
                                log.info("Adding watch for {}, child of {}", child.getAbsolutePath(), eventFile
                                    .getAbsolutePath());
                                // The watcher is told only after the watch succeeds; a failed
                                // watch means no creation report.
                                context.watch(child);
                                watcher.fileCreated(child.getAbsolutePath(), child.isDirectory());
                            } catch (FenException fe) {
                                log.warn("Exception creating watch for file, watcher was not notified.  Path: {}", child
                                    .getAbsolutePath(), fe);
                            }
                        }
                    }
                }

                //----------------------------------//
                // Deletion of file as a result of being moved/renamed (generally within a watched directory)
                //----------------------------------//
                else if (event.containsEvent(FileEvent.FILE_RENAME_FROM)) {
                    // We report this to the watcher as though the file was deleted
                    watcher.fileDeleted(eventFile.getAbsolutePath(), event.isDirectory());
                    try {
                        // Remove the watch, we know there will be no events associated with this file but a watch must
                        // be removed because the re-registration will fail if the context thinks its already present
                        context.unwatch(eventFile);
                    } catch (FenException fe) {
                        log.warn("Exception removing watch for file, watcher was not notified.  Path: {}", eventFile
                            .getAbsolutePath(), fe);
                    }
                }

                //----------------------------------//
                // Creation of file as a result of being moved/renamed by a third party into a watched directory
                //----------------------------------//
                else if (event.containsEvent(FileEvent.FILE_RENAME_TO)) {
                    // We report this to the watcher as though the file was created.  We can't detect this is actually
                    // a move
                    watcher.fileCreated(eventFile.getAbsolutePath(), eventFile.isDirectory());
                    // Guards against associating twice for a path that already has a map entry.
                    if (!context.containsWatch(eventFile)) {
                        try {
                            context.watch(eventFile);
                        } catch (FenException fe) {
                            log.warn("Exception creating watch for file, watcher was not notified.  Path: {}",
                                eventFile.getAbsolutePath(), fe);
                        }
                    }
                }

            } catch (InterruptedException ie) {
                // The loop goes on; it exits only once running has been set false.
                log.info("Interruption while waiting on event queue");
            }
        }
    }

    /**
     * Stop processing events from the queue
     */
    public void kill() {
        log.info("Handler thread killed");
        // Not volatile, so the thread may not see this write until the interrupt wakes it.
        running = false;
        this.interrupt();
    }

    /**
     * Whether or not the event handler is actively processing events
     * 
     * @return
     */
    public boolean isRunning() {
        return running;
    }
}
