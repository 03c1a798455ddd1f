package com.renrilin.jna.fen;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.concurrent.BlockingQueue;

/**
 * Drains the port of FEN events and places them on a work queue.
 * TODO - Recover from failures in get/getAll execution
 * 
 */
public class FenReaderThread extends Thread {

    //---------------------//
    // Fields
    //---------------------//

    private static final Logger log = LoggerFactory.getLogger(FenReaderThread.class);

    private final BlockingQueue<FenEvent> queue;
    private final FenContext context;
    
    private boolean running = true;

    //---------------------//
    // Constructors
    //---------------------//

    public FenReaderThread(BlockingQueue<FenEvent> queue, FenContext context) {
        this.queue = queue;
        this.context = context;
    }

    //---------------------//
    // Methods
    //---------------------//

    @Override
    public void run() {
        while (running) {
            try {
                // Waits at most 5 seconds, so running is rechecked at least that often even when
                // no events arrive.
                FenEvent event = context.get(5);
                if (event.isTimeout()) {
                    log.trace("Observed timeout while waiting for FEN event");
                    continue;
                }
                // Block if the queue is currently full.  Hold off on reading any new events until the pressure is
                // relieved.
                queue.put(event);
            } catch (FenTimeoutException fte) {
                log.trace("Timeout occurred while waiting for events");
            } catch (FenNoEntryException fnee) {
                // Caught before FenException; as a subclass, the reverse order would not compile.
                log.info("FEN re-registration failed while waiting for events");
            } catch (FenException fe) {
                log.warn("Error occured while waiting for FEN events", fe);
            } catch (InterruptedException ie) {
                log.info("Interruption while waiting on event queue");
            }
        }
    }

    /**
     * If this thread isn't currently blocked, will exit after the current iteration has completed.  
     */
    public void kill() {
        log.info("Invoking kill on reader thread");
        // Not volatile and no interrupt is sent, so a thread blocked in put may never see it.
        running = false;
    }
    
    /**
     * Whether or not this thread is actively reading from the event port.
     * 
     * @return
     */
    public boolean isRunning() {
        return running;
    }
}
