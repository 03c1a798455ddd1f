/*
 * Builds a text report in the shared builder and writes it to an app.log file, at most once per
 * configured interval unless the caller forces an immediate write. write(immediate) first takes a
 * static lock. It then either defers the work to one sleeper thread that later calls write(true),
 * or calls the subclass's writeDetails, which fills builder through header, line and the duration
 * helpers and returns the target directory. The finally block appends a closing rule, writes the
 * bytes durably to that directory's app.log, records the write time and releases the lock. The
 * lock and both timestamps are static, so every subclass and instance shares one throttle.
 */
package com.ixlatra.service;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AppLogWriter {

    private static final Logger log = LoggerFactory.getLogger(AppLogWriter.class);
    public static final String NEWLINE = System.getProperty("line.separator");
    public static final String LINE = "***************************************************************************************************" + NEWLINE;

    protected final StringBuilder builder = new StringBuilder();
    
    /**
     * Shared by all instances. tryLock waits at most 2 seconds, so a caller stuck behind a long
     * write gives up instead of blocking.
     */
    private static final ReentrantLock inprogress = new ReentrantLock();
    /**
     * Set to the time of the last successful file write, in millis. Starting at 0 makes the first
     * call's elapsed time huge, so with the default interval it writes straight away.
     */
    private static long lastWrite = 0;
    /**
     * Null means no sleeper thread exists. Otherwise it holds the time of the newest deferred
     * request.
     */
    private static Long writePendingTime = null;
    
    public void write() {
        write(false);
    }
    
    public void write(boolean immediate) {
        boolean enabled = SystemProperties.getOptionalBoolean("c42.applog.enabled", true);
        if (!enabled) return;
        
        log.trace(getClass().getSimpleName(), "write", immediate);

        Stopwatch sw = new Stopwatch();
        long now = Time.getNowInMillis();
        String logPath = null;
        try {
            if (!inprogress.tryLock(2, TimeUnit.SECONDS)) {
                log.warn("SKIP - already in progress.");
                return;
            }
        } catch (InterruptedException e1) {
            log.debug("SKIP - interrupted.");
            return;
        }
        try {
	        long lastWriteDur = now - lastWrite;
	        if (!immediate) {
	            // prevent this method from holding up normal operation
	            // only write every N seconds unless immediate
	            long freq = SystemProperties.getOptionalLong("c42.applog.freq", 30000);
	            // For example, with freq 30000 and a last write 10000 ms ago, the call is deferred
	            // rather than written.
	            if (lastWriteDur < freq) {
	                if (writePendingTime == null) {
	                    // only spawn one thread at a time waiting to write based on
	                    // freq. time length
	                    writePendingTime  = Time.getNowInMillis();
	                    // Sleeps only for the rest of the interval: a write 10 s ago with freq
	                    // 30000 gives 20000 ms. A result of zero or less falls back to a full
	                    // interval.
	                    long sleepDur = freq - (Time.getNowInMillis() - lastWrite);
	                    sleepDur = sleepDur > 0 ? sleepDur : freq; 
	                    final long sleepDuration = sleepDur;
	                    new Thread(new Runnable() {
	                        @Override
	                        public void run() {
	                            try {
	                                Thread.sleep(sleepDuration);
	                            } catch (InterruptedException e) {
	                                return;
	                            }
	                            // only auto-write if not already written
	                            if (writePendingTime > lastWrite) {
	                                write(true);
	                            } else {
	                                log.debug("SKIP - already recently written.");
	                            }
	                            // Cleared so the next deferred request spawns a fresh sleeper.
	                            writePendingTime = null;
	                        }
	                    }).start();
	                    log.debug("WAIT - spawned thread to write app.log in " + Time.getLoggingElapsedTimeShortString(sleepDuration));
	                } else {
	                    // Later requests only move the pending time forward. This keeps the
	                    // sleeper's check seeing a request newer than lastWrite.
	                    writePendingTime  = Time.getNowInMillis();
	                    log.debug("PENDING - will be written soon.");
	                }
	                return;
	            }
	        }
	        // writeDetails runs while the lock is held. If it throws, logPath stays null and no
	        // file is written.
	        logPath = writeDetails();
        } catch (Throwable e) {
            log.warn("Unable to write a complete app.log file. " + e.getMessage(), e);
            return;
        } finally {
            // The deferral and failure paths leave logPath empty, so they skip the write, but the
            // lock is still released below.
            if (LangUtils.hasValue(logPath)) {
	            // now write the log
	            try {
	                builder.append(NEWLINE).append(LINE);
	                FileUtility.writeBytesDurable(logPath + "/app.log", builder.toString().getBytes());
	                WriteLogger.log(AppLogWriter.class.getSimpleName() + ":" + logPath + "/app.log");
	                // Records the time taken before waiting for the lock, not the time the write
	                // finished.
	                lastWrite = now;
	                log.info("WRITE app.log in " + sw.toString());
	            } catch (Throwable e) {
	                log.warn("Unable to write app.log file. " + e.getMessage(), e);
	            }
            }
            inprogress.unlock();
            log.trace(getClass().getSimpleName(), "write");
        }
    }

    protected abstract String writeDetails() throws Exception;
    
    /**
     * Formats a millisecond config value. Null gives an empty string.
     */
    protected String dur(ConfigItem<Long> config) {
        Long value = config.getValue();
        if (value != null) {
            return Time.getLoggingElapsedTimeShortString(value);
        } else {
            return "";
        }
    }

    /**
     * Converts minutes to millis as a long, so 5 becomes 300000 ms.
     */
    protected String durMin(ConfigItem<Integer> config) {
        Integer value = config.getValue();
        if (value != null) {
            return Time.getLoggingElapsedTimeShortString(value * 60000L);
        } else {
            return "";
        }
    }

    /**
     * The first section's title is framed by star rules above and below. Later sections get a
     * single dashed rule above the title.
     */
    protected void header(String title, boolean first) {
        builder.append(NEWLINE);
        if (first) {
            builder.append(NEWLINE).append(LINE);            
        } else {
            builder.append("---------------------------------------------------------------------------------------------------" + NEWLINE);
        }
        builder.append(title).append(NEWLINE);
        if (first) {
            builder.append(LINE);            
        }
    }

    protected void line(String title, Object value) {
        line(title, value, false);
    }
    
    /**
     * With quiteIfNull set, null values and values with empty text are omitted. Otherwise a null
     * value prints as an empty value after "title = ".
     */
    protected void line(String title, Object value, boolean quiteIfNull) {
        if (quiteIfNull && (value == null || !LangUtils.hasValue(value.toString()))) {
             return;
        }
        String vstr = value != null ? value.toString() : "";
        builder.append(title).append(" = ").append(vstr).append(NEWLINE);
    }

}
