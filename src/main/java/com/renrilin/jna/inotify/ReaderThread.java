/*
 * Runs a loop that repeatedly asks the InotifyManager whether events are pending and, when they
 * are, drains them into the queue shared with the handler thread. The loop pauses 50 ms after
 * every poll and exits once kill clears the volatile running flag.
 */
package com.renrilin.jna.inotify;

import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class ReaderThread extends Thread {
    private static final Logger log = LoggerFactory.getLogger(ReaderThread.class);

    private final BlockingQueue<JNAInotifyEvent> queue;
    private final InotifyManager manager;
    /**
     * Shared across all instances, so each new reader, including those created when the manager
     * restarts, gets the next name: inot-read-1, inot-read-2, and so on.
     */
    private static final AtomicInteger threadId = new AtomicInteger(1);
    private volatile boolean running = true;

    public ReaderThread(BlockingQueue<JNAInotifyEvent> queue, InotifyManager manager) {
        super("inot-read-" + threadId.getAndIncrement());
        this.queue = queue;
        this.manager = manager;
    }

    public void run() {
        log.info("Reader thread started");
        while (this.running) {
            boolean foundEvents;
            log.trace("Polling for file events");
            foundEvents = this.manager.pollForEvents();
            if (foundEvents) {
                log.trace("Polling found events. Handling.");
                this.manager.drainEventsToQueue(this.queue);
            } else {
                log.trace("No events found.");
            }
            // The fixed 50 ms pause runs whether or not events were found. It bounds how often the
            // manager is polled and also delays how quickly kill is noticed.
            ThreadUtils.sleep(50L);
        }
        log.info("Reader thread stopped");
    }

    /**
     * kill only clears the flag and does not interrupt. The loop therefore ends after the current
     * poll, drain and sleep complete.
     */
    public void kill() {
        log.info("Reader thread killed");
        this.running = false;
    }

    public boolean isRunning() {
        return this.running;
    }
}
