/*
 * Wraps one inotify descriptor opened through the platform binding and keeps a two-way map between
 * watched directories and their watch descriptors. Work follows a set order: start opens the
 * descriptor; pollForEvents then waits for readable data and drainEventsToQueue decodes the raw
 * records into JNAInotifyEvent objects on a shared blocking queue. HandlerThread resolves each
 * event's descriptor back to a directory with getFile and calls watch or unwatch as directories
 * appear and vanish. The started flag makes watch, unwatch, poll and drain return early when
 * stopped, and the read-write lock guards the map and the descriptor.
 */
package com.renrilin.jna.inotify;

import com.renrilin.jna.LinuxPlatform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.libc.LinuxLibc;
import com.renrilin.jna.types.Utsname;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.TreeBidiMap;

/**
 * Provides an interface for dealing with inotify based directory observation.
 */
public class InotifyManager {

    private static final Logger log = LoggerFactory.getLogger(InotifyManager.class);
    /**
     * Keys are watched directories as File and values are the Integer watch descriptors the kernel
     * returned; the reverse direction lets getFile turn an event's wd into its directory.
     * TreeBidiMap keeps both sides sorted, so keys and values must be comparable, and each
     * descriptor maps to one directory.
     */
    private final BidiMap watches = new TreeBidiMap();
    /**
     * Writers (start, stop, restart, watch, unwatch) take the write lock; getFile takes only the
     * read lock, so lookups don't block one another.
     */
    private final ReadWriteLock locks = new ReentrantReadWriteLock();
    private static final LinuxPlatform platform = PlatformFactory.getLinuxPlatform();
    /**
     * Descriptor from inotify_init1; it is replaced on each start and closed by stop.
     */
    private int fd;
    /**
     * Checked before locking, so calls made before start or after stop return at once instead of
     * using a closed descriptor.
     */
    private final AtomicBoolean startedFlag = new AtomicBoolean(false);

    private static final int BUFFER_SIZE = 2168;

    /**
     * Native buffer reused by every drainEventsToQueue call, so each read overwrites the previous
     * batch once it has been decoded.
     */
    private final Memory buff = new Memory(BUFFER_SIZE);

    // IN_MODIFY | IN_ATTRIB | IN_MOVED_FROM | IN_MOVED_TO | IN_CREATE | IN_DELETE | IN_DELETE_SELF
    private static final int EVENT_MASK = 1990;

    /**
     * Captures the leading run of digits and dots and ignores the rest, so a release such as
     * 2.6.32-5-amd64 yields 2.6.32.
     */
    private static final Pattern dottedNumberPattern = Pattern.compile("([\\d\\.]+).*");
    /**
     * Milliseconds poll waits before returning 0 when no events arrive.
     */
    private static final int POLL_TIMEOUT = 1000;

    /**
     * Returns unknown when the platform call fails; isGlibcSupported then rejects it because it
     * doesn't start with a digit or dot.
     */
    public String getGlibcVersion() {
        try {
            return platform.getGlibcVersion();
        } catch (PlatformException pe) {
            log.info("Exception extracting glibc version", pe);
            return "unknown";
        }
    }

    /**
     * Uses the release field of uname; a null struct and a platform failure both give unknown,
     * which isKernelSupported rejects.
     */
    public String getKernelVersion() {
        try {
            Utsname uname = platform.uname();
            if (uname != null) {
                return uname.getRelease();
            }
            log.info("Unexpected null value for uname struct, returning unknown");
        } catch (PlatformException pe) {
            log.info("Exception extracting glibc version", pe);
        }
        return "unknown";
    }

    /**
     * Both checks must pass, and each logs its own reason when it fails.
     */
    public boolean isSupportedPlatform() {
        return (isGlibcSupported(getGlibcVersion()) && isKernelSupported(getKernelVersion()));
    }

    /**
     * inotify support requires glibc 2.4
     * 
     * @param glibcversion
     * @return
     */
    public static boolean isGlibcSupported(String glibcversion) {
        // Example: 2.17 splits into 2 and 17; the major equals 2, so the minor is compared, and 17
        // >= 4 returns true. 3.0 passes on the major alone, while 2.3 and 1.9 return false.
        Matcher m = dottedNumberPattern.matcher(glibcversion);
        if (!m.matches()) {
            log.info("Couldn't extract version info from glibc version string: {}", glibcversion);
            return false;
        }

        String[] versions = m.group(1).split("\\.");
        // A bare major number such as 2 is rejected rather than assumed recent enough.
        if (versions.length < 2) {
            log.info("Inadequate glibc version information: " + m.group(1));
            return false;
        }

        // Empty parts from doubled dots, as in 2..4, make parseInt throw, and the version then
        // counts as unsupported.
        try {
            int majorVersion = Integer.parseInt(versions[0]);
            if (majorVersion > 2) {
                return true;
            } else if (majorVersion < 2) {
                log.info("Glibc version must be at least 2.4");
                return false;
            }

            if (Integer.parseInt(versions[1]) >= 4) {
                return true;
            }

            log.info("Glibc version must be at least 2.4");
            return false;
        } catch (NumberFormatException nfe) {
            log.info("Unable to parse glibc version string", nfe);
        }
        return false;
    }

    /**
     * inotify support requires kernel 2.6.13
     * 
     * @param kernelversion
     * @return
     */
    public static boolean isKernelSupported(String kernelversion) {
        // Compared part by part like the glibc check: 2.6.32 passes at the third part (32 >= 13),
        // 3.10.0 passes on the first part, and 2.4.20 fails on the second.
        Matcher m = dottedNumberPattern.matcher(kernelversion);
        if (!m.matches()) {
            log.info("Couldn't extract version info from kernel version string: {}", kernelversion);
            return false;
        }

        String[] versions = m.group(1).split("\\.");
        // Three parts are required, so a release reported only as 2.6 is rejected.
        if (versions.length < 3) {
            log.info("Inadequate kernel version information: {}", m.group());
            return false;
        }

        try {
            int kernelVersion = Integer.parseInt(versions[0]);
            if (kernelVersion > 2) {
                return true;
            } else if (kernelVersion < 2) {
                log.info("Kernel version must be at least 2.6.13");
                return false;
            }

            int kernelMajorRevision = Integer.parseInt(versions[1]);
            if (kernelMajorRevision > 6) {
                return true;
            } else if (kernelMajorRevision < 6) {
                log.info("Kernel version must be at least 2.6.13");
                return false;
            }

            if (Integer.parseInt(versions[2]) >= 13) {
                return true;
            }

            log.info("Kernel version must be at least 2.6.13");
            return false;
        } catch (NumberFormatException nfe) {
            log.info("Unable to parse kernel version string", nfe);
        }
        return false;
    }

    /**
     * Start the inotify handler.
     * 
     * @throws IOException
     *             When the inotify handler was unable to be started.
     */
    public void start() throws IOException {
        // A second start while running keeps the existing descriptor and watches.
        if (startedFlag.get()) {
            return;
        }

        locks.writeLock().lock();
        try {
            // IN_NONBLOCK
            fd = platform.inotifyInit1(LinuxLibc.IN_NONBLOCK);
            // IN_NONBLOCK makes read return -1 with EAGAIN instead of blocking when nothing is
            // queued, which drainEventsToQueue treats as no events. On failure the flag stays
            // false, so the manager remains stopped.
            if (fd == -1) {
                throw new IOException("Failed to initialize event port, error: " + Native.getLastError());
            }

            // Watch descriptors from an earlier inotify descriptor mean nothing to the new one, so
            // every directory must be watched again after a start.
            watches.clear();
            startedFlag.set(true);
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Stop the inotify handler.
     */
    public void stop() {
        if (!startedFlag.get()) {
            return;
        }

        locks.writeLock().lock();
        try {
            // Cleared before closing, so poll and drain calls that check the flag afterwards
            // return early; the map is emptied because its descriptors ended with the close.
            startedFlag.set(false);
            platform.close(fd);
            watches.clear();
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Restart the inotify handler.
     * 
     * @throws IOException
     *             When the inotify handler was unable to be started.
     */
    public void restart() throws IOException {
        // The write lock is reentrant, so the nested locks taken by stop and start succeed, and no
        // other writer or getFile runs between closing the old descriptor and opening the new one.
        // If start throws, the manager is left stopped with an empty map.
        locks.writeLock().lock();
        try {
            stop();
            start();
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Return true is this inotify handler is started. False otherwise.
     * 
     * @return true is started, false otherwise.
     */
    public boolean isStarted() {
        return startedFlag.get();
    }

    /**
     * Watch the given path and see if file directory change events are posted.
     * 
     * @param file
     *            file
     * @return true if adding the watch was attempted, false if the path was ignored.
     */
    public boolean watch(File file) {
        // Returns false both when stopped and when the path is ignored, and true once
        // inotify_add_watch was called, even if that call failed and nothing was recorded.
        if (!startedFlag.get()) {
            return false;
        }

        locks.writeLock().lock();
        try {
            if (!file.isDirectory()) {
                log.trace("Path {} is not a directory, ignoring", file.getAbsolutePath());
                return false;
            }

            // Keeps at most one map entry per directory path.
            if (watches.containsKey(file)) {
                log.trace("Already watching directory {}, ignoring", file.getAbsolutePath());
                return false;
            }

            // The returned wd is the value each later event record carries and the value getFile
            // resolves back to this directory.
            int rv = platform.inotifyAddWatch(fd, file, EVENT_MASK);
            if (rv == -1) {
                log.warn("Unable to add watch for path {}, errno: {}", file.getAbsolutePath(), Native.getLastError());
            } else {
                log.trace("Watching directory: {}, wd: {}", file.getAbsolutePath(), rv);
                watches.put(file, new Integer(rv));
            }
            return true;
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Unregister the given watch event.
     * 
     * If it is a directory delete event, the file in question should no longer be watched.
     * 
     * @param file
     *            file in question
     * @param event
     *            directory change event
     * @return true if method ran successfully, false otherwise.
     */
    public boolean unwatch(File file, JNAInotifyEvent event) {
        // IN_ISDIR
        boolean isdir = ((event.mask & LinuxLibc.IN_ISDIR) == LinuxLibc.IN_ISDIR);
        // Only events carrying IN_ISDIR remove a watch, so a deleted or moved plain file never
        // touches the map.
        return (isdir) ? unwatch(file) : false;
    }

    public boolean unwatch(File file) {
        if (!startedFlag.get()) {
            return false;
        }

        locks.writeLock().lock();
        try {
            // A path that still exists must be a directory; a path that no longer exists skips
            // this check, since deleted and moved-away directories are the ones being unwatched.
            if (file.exists()) {
                if (!file.isDirectory()) {
                    if (log.isTraceEnabled()) {
                        log.trace("Path " + file.getAbsolutePath() + " is not a directory, ignoring");
                    }
                    return false;
                }
            }

            if (!watches.containsKey(file)) {
                if (log.isTraceEnabled()) {
                    log.trace("Watches map contains no entry for directory " + file.getAbsolutePath() + ", ignoring");
                }
                return false;
            }

            // The entry is removed before the native call, so even if inotify_rm_watch fails the
            // directory is forgotten and the method still returns true.
            Integer wd = (Integer) watches.remove(file);
            int rv = platform.inotifyRemoveWatch(fd, wd);
            if (rv == -1) {
                log.warn("Unable to remove watch for path " + file.getAbsolutePath() + ", errno: "
                    + Native.getLastError());
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("No longer watching directory: " + file.getAbsolutePath());
                }
            }
            return true;
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Polls the inotify file descriptor for events. Returns true if events were found, false otherwise.
     * 
     * @return if any events were found.
     */
    public boolean pollForEvents() {
        if (!startedFlag.get()) {
            log.trace("Unable to poll for file events: manager not started");
            return false;
        }

        // Polls just the inotify descriptor, waiting up to POLL_TIMEOUT for readable data.
        LinuxLibc.pollfd inotifyFd = new LinuxLibc.pollfd();
        inotifyFd.fd = fd;
        // POLLIN
        inotifyFd.events = LinuxLibc.POLLIN;

        LinuxLibc.pollfd[] fdArray = { inotifyFd };
        NativeLong nfds = new NativeLong(fdArray.length);
        int pollNum = platform.poll(fdArray, nfds, POLL_TIMEOUT);
        log.trace("Polling returned: {}", pollNum);

        // EINTR is logged at info and any other errno as a warning; both, like a timeout returning
        // 0, report no events.
        if (pollNum == -1) {
            int errno = Native.getLastError();
            // EINTR
            if (errno == LinuxLibc.EINTR) {
                log.info("Interrupted while polling file descriptions for events");
            } else {
                log.warn("Error while polling file descriptors for events errno={}", errno);
            }
            return false;
        } else if (pollNum <= 0) {
            return false;
        }

        // Only the POLLIN bit in revents means records are waiting; a result with only error bits
        // set returns false.
        boolean foundEvents = ((fdArray[0].revents & LinuxLibc.POLLIN) == LinuxLibc.POLLIN);
        return foundEvents;
    }

    /**
     * Reads new directory events into the given blocking queue object. The manager must be started otherwise, no
     * directory events can be added.
     * 
     * @param queue
     *            blocking queue of directory change events
     */
    public void drainEventsToQueue(BlockingQueue<JNAInotifyEvent> queue) {
        if (!startedFlag.get()) {
            log.trace("Unable to drain events to queue: manager not started");
            return;
        }

        // One read fetches as many whole records as fit in the buffer, and cnt is the number of
        // bytes filled.
        int cnt = platform.read(fd, buff, BUFFER_SIZE);
        if (cnt == -1) {
            int errno = Native.getLastError();
            // EAGAIN
            if (errno == LinuxLibc.EAGAIN) {
                log.debug("No events found while reading buffer, errno: {}", errno);
            } else {
                log.warn("Error while reading into buffer, errno: {}", errno);
            }
            return;
        }

        int offset = 0;
        while (offset < cnt) {
            JNAInotifyEvent event = null;
            // Each record is a 16-byte header of wd, mask, cookie and name length, read as native
            // ints, followed by len bytes of NUL-padded name.
            int wd = buff.getInt(offset);
            int mask = buff.getInt(offset + 4);
            int cookie = buff.getInt(offset + 8);
            int len = buff.getInt(offset + 12);

            // len counts padding, so the name is read up to its first NUL and trimmed; len 0 means
            // the event concerns the watched directory itself.
            if (len > 0) {
                String name = buff.getString(offset + 16).trim();
                event = new JNAInotifyEvent(wd, mask, cookie, len, name);
            } else {
                event = new JNAInotifyEvent(wd, mask, cookie, len);
            }

            // Skip the 16-byte header and the name that follows it
            offset += 16 + len;

            // Example: a record naming a.txt with len 16 advances offset by 32. put blocks while
            // the queue is full; if interrupted, that event is dropped and decoding continues with
            // the next.
            try {
                queue.put(event);
            } catch (InterruptedException ie) {
                log.info("Exception while waiting to add new event to queue", ie);
            }
        }
    }

    /**
     * Returns the File object watched under the given inotify watch descriptor.
     * 
     * @param wd
     *            watch descriptor
     * @return file object represented by the watch descriptor
     */
    public File getFile(int wd) {
        File rv = null;
        locks.readLock().lock();
        try {
            // Reverse lookup from descriptor to directory; a wd with no entry, such as one whose
            // watch was removed, returns null, which HandlerThread treats as an event to skip.
            Integer key = new Integer(wd);
            if (watches.containsValue(key)) {
                rv = (File) watches.getKey(key);
            }
        } catch (Exception e) {
            log.info("Exception creating file from inotify event", e);
        } finally {
            locks.readLock().unlock();
        }

        return rv;
    }

    /**
     * Return the total number of watches being observed.
     * 
     * @return total number of observed watches
     */
    public int getWatchCount() {
        // Counts map entries, which are the watches that succeeded, not the attempts.
        return watches.size();
    }
}
