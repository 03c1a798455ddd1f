package com.renrilin.jna.fen;

import com.renrilin.jna.libc.OpenSolarisLibc.Errno;
import com.renrilin.jna.libc.OpenSolarisLibc.FileEvent;

/**
 * EventPort.port_getn and EventPort.port_get both return port_event structures.  This class represents a
 * very streamlined definition of that structure.
 * 
 */
public class FenEvent {

    //---------------------//
    // Enums
    //---------------------//

    /**
     * Flags contained in the cookie.
     * 
     */
    public static enum CookieFlags {
        /**
         * IS_FILE is 0, so the flag test can only detect IS_DIRECTORY; a file cookie just lacks
         * bit 1.
         */
        IS_FILE(0),
        IS_DIRECTORY(1);

        private final int val;

        private CookieFlags(int arg) {
            val = arg;
        }

        public int getValue() {
            return val;
        }
    }

    //---------------------//
    // Fields
    //---------------------//

    // Bitmask of the file events that occurred
    private int events;
    // Path to file or directory
    private String path;
    // Error number associated with the event
    private int errno;
    // Cookie flags, see CookieFlags
    private int cookie;

    //---------------------//
    // Constructor
    //---------------------//

    public FenEvent(int events, String path, int errno, int cookie) {
        this.events = events;
        this.path = path;
        this.errno = errno;
        this.cookie = cookie;
    }

    //---------------------//
    // Methods
    //---------------------//

    public String getPath() {
        return path;
    }

    public int getErrno() {
        return errno;
    }

    public int getCookie() {
        return cookie;
    }

    /**
     * Returns true if the cookie contains the IS_DIRECTORY flag
     * 
     * @return
     */
    public boolean isDirectory() {
        int mask = CookieFlags.IS_DIRECTORY.getValue();
        // All mask bits must be set; with mask 1, cookie 1 is a directory and cookie 0 is not.
        return ((cookie & mask) == mask);
    }

    /**
     * Returns true if this event occurred as a result of a timeout.
     * 
     * @return
     */
    public boolean isTimeout() {
        // The context always builds events with errno 0, so this is only true for events built
        // elsewhere with ETIME.
        return errno == Errno.ETIME.getValue();
    }

    /**
     * Checks the events bitmask to determine the specified file event is present
     * 
     * @param event
     * @return
     */
    public boolean containsEvent(FileEvent event) {
        // Requires every bit of the event's value; with a multi-bit value, a partial overlap is
        // false.
        return ((events & event.getValue()) == event.getValue());
    }

    /**
     * Generates a human readable list of the events present in the FenEvent.
     * 
     * @return
     */
    public String getEventsAsString() {
        StringBuffer rv = new StringBuffer();
        for (FileEvent event : FileEvent.values()) {
            if (containsEvent(event)) {
                rv.append(event.toString());
                rv.append(" | ");
            }
        }
        // Toss the last 3 characters
        if (rv.length() > 0) {
            // Drops the trailing " | " separator, which is three characters long, and only when at
            // least one event was added.
            rv.setLength(rv.length() - 3);
        }
        return rv.toString();
    }

    @Override
    public String toString() {
        return "FenEvent, events: " + getEventsAsString() + ", path: " + path + ", errno: " + errno + ", cookie: "
            + cookie;
    }

}
