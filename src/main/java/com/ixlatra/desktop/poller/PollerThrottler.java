package com.ixlatra.desktop.poller;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Time;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Throttles a poller: a new poll for an id is only allowed once the previous poll for that id
 * has been answered (removed) or has been pending for longer than the maximum wait.
 */
public class PollerThrottler {

    private static final Logger log = LoggerFactory.getLogger(PollerThrottler.class);

    private final String name;
    /**
     * 20 seconds.
     */
    private final long maxWait = 20000L;

    private final Map<String, Poll> pending = Collections.synchronizedMap(new HashMap<String, Poll>());

    private static class Poll {
        /**
         * Set when the entry is created, so each add restarts the wait.
         */
        private long sentTimestamp = Time.getNowInMillis();
        private int drops = 0;
    }

    public PollerThrottler( String lName ) {
        this.name = lName;
    }

    /**
     * Ask the throttler if another poll may be sent for the given id
     * 
     * @param id
     * @return is it allowed to perform another poll?
     */
    public boolean isAllowed( String id ) {
        // Lookup, timeout removal and drop count happen under the map lock as one step.
        synchronized (pending) {
            Poll poll = pending.get(id);
            if (poll == null) {
                return true;
            }

            long diff = Time.getNowInMillis() - poll.sentTimestamp;
            // For example, sent at 0 and checked at 20001 gives allowed. The entry is removed, so
            // the caller must add again.
            if (diff > maxWait) {
                log.info("*** THROTTLE TIMEOUT ({}-{}, {} drops in {})  ***", name, id, poll.drops, Formatter.getDurationString(diff));
                pending.remove(id);
                return true;
            }

            // Counts refused polls. The count is only reported in the timeout log.
            poll.drops++;
            return false;
        }
    }

    public void add( String id ) {
        // Replaces any earlier entry, which resets its timestamp and drop count.
        pending.put(id, new Poll());
    }

    public void remove( String id ) {
        pending.remove(id);
    }

    public void clear() {
        pending.clear();
    }

}
