/*
 * Times named sections of the app. begin stores a new Stopwatch under an id in a shared static
 * map. end removes it and logs the elapsed duration at the given level, which is TRACE by default.
 */
package com.ixlatra.desktop;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;

public class AppTimer {
    private static final Logger log = LoggerFactory.getLogger(AppTimer.class);

    static final Map<String, Stopwatch> timers = new HashMap<String, Stopwatch>();

    public static void begin(String id) {
        begin(id, Level.TRACE);
    }

    public static void begin(String id, Level level) {
        // Calling begin again with the same id replaces the earlier stopwatch, restarting its
        // timing.
        timers.put(id, new Stopwatch());
        if (log.isEnabled(level)) {
            log.log(level, "[AppTimer] Begin " + id);
        }
    }

    public static void end(String id) {
        end(id, Level.TRACE);
    }

    public static void end(String id, Level level) {
        // The entry is removed even when logging is off, and an id that was never begun is
        // ignored.
        final Stopwatch sw = timers.remove(id);
        if (sw != null && log.isEnabled(level)) {
            log.log(level, "[AppTimer] End " + id + " in " + Formatter.getDurationString(sw.getElapsed()));
        }
    }
}
