package com.renrilin.jna.fen;

import com.renrilin.jna.fen.FenEvent.CookieFlags;
import com.renrilin.jna.libc.OpenSolarisLibc;
import com.renrilin.jna.libc.OpenSolarisLibc.Errno;
import com.renrilin.jna.libc.OpenSolarisLibc.EventPortSource;
import com.renrilin.jna.libc.OpenSolarisLibc.FileEvent;
import com.renrilin.jna.libc.OpenSolarisLibc.file_obj_t;
import com.renrilin.jna.libc.OpenSolarisLibc.port_event;
import com.renrilin.jna.libc.OpenSolarisLibc.stat;
import com.renrilin.jna.libc.OpenSolarisLibc.timespec_t;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Represents a FEN context - a container for creating, updating and processing filesystem watches.  The context is
 * implemented as an event port.  Once created, calling get/getAll on the port will return information about file
 * modifications.  FEN events are not persistent nor is there any magnitude to them.  They are a momentary flag that
 * fires off when something occurs on the file.  After retrieving an event, the FenContext object handles immediate
 * re-registration of the file under watch.
 * <p/>
 * TODO - This class is not MT safe, there could be problems if the container is re-initialized while a get is in
 * progress.
 * 
 */
public class FenContext {

    //---------------------//
    // Fields
    //---------------------//

    private static final Logger log = LoggerFactory.getLogger(FenContext.class);

    /**
     * Keyed by File.hashCode(), so two paths with equal hashes share one slot and the second
     * watch() on either is skipped.
     */
    private TIntObjectHashMap<file_obj_t> watches = new TIntObjectHashMap<file_obj_t>();
    private final ReadWriteLock locks = new ReentrantReadWriteLock();
    private OpenSolarisLibc libc = (OpenSolarisLibc) Native.loadLibrary("c", OpenSolarisLibc.class);
    private int port;
    private final AtomicBoolean runningFlag = new AtomicBoolean(false);

    //---------------------//
    // Methods
    //---------------------//

    /**
     * Creates an event port
     * 
     * @throws FenException
     */
    public void start() throws FenException {
        // Must run before watch/get/getAll; until it succeeds runningFlag stays false and watch()
        // silently does nothing.
        port = libc.port_create();
        if (port == -1) {
            throw new FenException("Failed to initialize event port, error: " + Native.getLastError());
        } else {
            log.info("port_create returned value of {}", port);
            runningFlag.set(true);
        }
    }

    /**
     * Destroys an event port.
     * 
     * @throws FenException
     */
    public void stop() throws FenException {
        // The write lock makes stop exclusive with restart, which already holds it; the lock is
        // reentrant so the nested call does not deadlock.
        locks.writeLock().lock();
        try {
            // A second stop, or a stop before start, returns here without touching the port or the
            // map.
            if (!runningFlag.get()) {
                // Stopping a port that is not started is a no-op
                return;
            }
            // No longer running
            runningFlag.set(false);
            
            // Toss all the watches
            watches.clear();

            log.info("Closing port with port number {}", port);
            // The map is cleared before close, so if close fails the watches are already gone even
            // though the exception is thrown.
            int rv = libc.close(port);

            if (rv != 0) {
                throw new FenException("Failed to close event port, error: " + Native.getLastError());
            }
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Stops and starts the event port
     * 
     * @throws FenException
     */
    public void restart() throws FenException {
        // Held across both steps so another restart or stop cannot run between the close and the
        // new port_create.
        locks.writeLock().lock();
        try {
            stop();
            start();
        } finally {
            locks.writeLock().unlock();
        }
    }

    /**
     * Creates a new watch on a file or directory.  Events of note for file watches are FILE_MODIFIED, FILE_DELETE.
     * Events of note for directory watches are FILE_ATTRIB 
     * 
     * @param file
     * @throws FenException
     */
    public void watch(File file) throws FenException {
        // Returns without error when not started, so callers cannot tell a skipped watch from a
        // successful one.
        if (!runningFlag.get()) {
            // Adding a watch when the context isn't running is a no-op
            return;
        }
        // A watch already in the map is never re-associated; get() removes fired entries first so
        // re-registration is not skipped here.
        if (watches.containsKey(file.hashCode())) {
            log.trace("Context already contains a watch for path: {}, returning", file.getAbsolutePath());
            return;
        }

        OpenSolarisLibc.stat fileStat = new stat();
        // Note that we're using lstat instead of stat in case file is a symlink
        int rv = libc.lstat(file.getAbsolutePath(), fileStat);
        if (rv != 0) {
            throw new FenException("Error in stat() on path " + file.getAbsolutePath() + ", errno: "
                + Native.getLastError());
        }
        file_obj_t obj = new file_obj_t();
        obj.fo_atime = fileStat.st_atim;
        obj.fo_ctime = fileStat.st_ctim;
        obj.fo_mtime = fileStat.st_mtim;
        obj.fo_name = file.getAbsolutePath();
        // Directories listen for FILE_ATTRIB and files for FILE_MODIFIED; the cookie records
        // which, and FenEvent.isDirectory reads it back.
        rv = libc.port_associate(port, EventPortSource.PORT_SOURCE_FILE.getValue(), obj, file.isDirectory()
            ? FileEvent.FILE_ATTRIB.getValue() : FileEvent.FILE_MODIFIED.getValue(), file.isDirectory() ? CookieFlags.IS_DIRECTORY
            .getValue()
            : CookieFlags.IS_FILE.getValue());
        if (rv != 0) {
            int errno = Native.getLastError();
            // ENOENT gets its own subclass so callers can treat a vanished path differently from
            // other failures.
            if (errno == Errno.ENOENT.getValue()) {
                // Race condition: the file disappeared before we could get data on it.
                throw new FenNoEntryException("Could not find file " + obj.fo_name
                    + " when attempting to setup watch");
            } else {
                throw new FenException("Error in port_associate() on path " + file.getAbsolutePath() + ", errno: "
                    + Native.getLastError());
            }
        }
        // Recorded only after port_associate succeeds, so a failed association leaves no map
        // entry.
        watches.put(file.hashCode(), obj);
        log.trace("{} {}", file.isDirectory() ? "Watching directory: " : "Watching file: ", file.getAbsolutePath());
    }

    /**
     * Removes the watch on a file or directory, if one is present.
     * 
     * @param file
     * @throws FenException
     */
    public void unwatch(File file) throws FenException {
        if (!watches.containsKey(file.hashCode())) {
            log.info("Context contains no watch for path: {}, returning", file.getAbsolutePath());
            return;
        }

        // The entry is removed before port_dissociate, so a failed dissociate still drops it from
        // the map.
        file_obj_t obj = watches.remove(file.hashCode());
        int rv = libc.port_dissociate(port, EventPortSource.PORT_SOURCE_FILE.getValue(), obj);

        if (rv != 0) {
            throw new FenException("Unable to remove watch for path " + file.getAbsolutePath() + ", errno: "
                + Native.getLastError());
        }
        log.trace("No longer watching {} {}", file.isDirectory() ? "directory: " : "file: ", file.getAbsolutePath());
    }

    /**
     * Retrieve the next event.
     * 
     * @param timeout
     * @return
     * @throws FenException
     */
    public FenEvent get(int timeout) throws FenException {
        return get(timeout, true);
    }

    /**
     * Retrieve the next event.  Use this method to not perform immediate re-registration of the file initially being
     * watched.
     * 
     * @param timeout
     * @param reregister
     * @return
     * @throws FenException
     */
    public FenEvent get(int timeout, boolean reregister) throws FenException {
        timespec_t timeout_struct = new timespec_t();
        // The timeout is whole seconds; 5 gives a 5 s wait and 0 polls without blocking.
        timeout_struct.tv_sec = new NativeLong(timeout);
        timeout_struct.tv_nsec = new NativeLong(0);

        port_event event = new port_event();
        int rv = libc.port_get(port, event, timeout_struct);

        if (rv != 0) {
            int errno = Native.getLastError();
            // ETIME is reported as FenTimeoutException so a timeout can be told apart from a real
            // port failure.
            if (errno == Errno.ETIME.getValue()) {
                throw new FenTimeoutException("Timeout occurred");
            } else {
                throw new FenException("Error in port_get(), errno: " + Native.getLastError());
            }
        }

        String path = event.portev_object.fo_name;

        // Sanity check
        if (path == null) {
            throw new FenException("Unable to retrieve path from FEN event");
        }

        // Create our own format of the event. 
        FenEvent result = new FenEvent(event.portev_events, path, 0, event.portev_user);
        File pathFile = new File(path);

        // Once we retrieve information from this event, its no longer associated with the port.
        // So we should remove it from map so that a subsequent call to watch() doesn't short cut
        watches.remove(pathFile.hashCode());

        // Child file operations do not re-register on the parent, seems like order there matters
        if (reregister) {
            // Deleted or renamed-away paths are not re-watched, since lstat on them would fail.
            if (result.containsEvent(FileEvent.FILE_DELETE)) {
                log.info("Re-registration NOT performed for deleted file: {}", pathFile.getAbsolutePath());
            } else if (result.containsEvent(FileEvent.FILE_RENAME_FROM)) {
                log.info("Re-registration NOT performed for move/rename of file: {}", pathFile.getAbsolutePath());
            } else {
                // Errors here are logged, not thrown, so the event is still returned when
                // re-registration fails.
                try {
                    // Setup a new watch as a result of the event
                    watch(pathFile);
                } catch (FenException fe) {
                    // Would get here if the initial watch removed by the event has been tossed in between
                    // the above if block and here.
                    log.warn("Unable to re-register watch for path: {}", path, fe);
                }
            }
        }
        return result;
    }

    /**
     * Retrieve a list of all events from the event port.
     * 
     * @param timeout
     * @return
     * @throws FenException
     */
    public List<FenEvent> getAll(int timeout) throws FenException {
        return getAll(timeout, true);
    }

    /**
     * Retrieve a list of all events from the event port.  Use this method to not perform immediate re-registration of
     * the file associated with the initial event.
     * 
     * @param timeout
     * @param reregister
     * @return
     * @throws FenException
     */
    public List<FenEvent> getAll(int timeout, boolean reregister) throws FenException {
        List<FenEvent> rlist = new LinkedList<FenEvent>();
        timespec_t timeout_struct = new timespec_t();
        timeout_struct.tv_sec = new NativeLong(timeout);
        timeout_struct.tv_nsec = new NativeLong(0);

        IntByReference nget = new IntByReference();

        // With a max of 0 this call only reports in nget how many events are pending, without
        // taking any.
        int rv = libc.port_getn(port, new port_event[1], 0, nget, timeout_struct);
        if (rv != 0) {
            throw new FenException("Error in determining count of available events, errno: "
                + Native.getLastError());
        }

        int eventcnt = nget.getValue();
        log.trace("Number of events: {}", eventcnt);
        // May be immediate timeout, so return an empty list
        if (eventcnt == 0) {
            return rlist;
        }

        // The man page for port_getn is unclear on the specifics of how nget handles nevents, if its
        // just a hint or if it catches a mismatch in events sizes
        int events_size = 2 * eventcnt;
        port_event[] events = new port_event[events_size];
        // nget is passed as the wait threshold too, so this returns once that many events are
        // available or the timeout ends.
        rv = libc.port_getn(port, events, events_size, nget, timeout_struct);
        if (rv != 0) {
            int errno = Native.getLastError();
            if (errno == Errno.ETIME.getValue()) {
                return rlist;
            } else {
                throw new FenException("Error retrieving multiple events, errno: " + Native.getLastError());
            }
        }
        log.info("Retieved {} events", events.length);
        // This walks every slot of the array, not only the nget filled ones.
        for (port_event event : events) {
            log.info("Retreived event: " + event.toString());
            String path = event.portev_object.fo_name;
            // Events without a path are skipped rather than failing the whole batch.
            if (path == null) {
                log.warn("Unable to retrieve path from FEN event, ignoring");
                continue;
            }
            // Create our own format of the event. 
            FenEvent result = new FenEvent(event.portev_events, path, 0, event.portev_user);
            File pathFile = new File(path);

            // Once we retrieve information from this event, its no longer associated with the port.
            // So we should remove it from map so that a subsequent call to watch() doesn't short cut
            watches.remove(pathFile.hashCode());

            // Child file operations do not re-register on the parent, seems like order there matters
            if (reregister) {
                if (result.containsEvent(FileEvent.FILE_DELETE)) {
                    log.info("Re-registration NOT performed for deleted file: {}", pathFile.getAbsolutePath());
                } else if (result.containsEvent(FileEvent.FILE_RENAME_FROM)) {
                    log.info("Re-registration NOT performed for move/rename of file: {}", pathFile.getAbsolutePath());
                } else {
                    try {
                        // Setup a new watch as a result of the event
                        watch(pathFile);
                    } catch (FenException fe) {
                        // Would get here if the initial watch removed by the event has been tossed in between
                        // the above if block and here.
                        log.warn("Unable to re-register watch for path: {}", path, fe);
                    }
                }
            }
            rlist.add(result);
        }

        return rlist;
    }

    /**
     * Whether or not there is already an existing watch for this file (note: hashCode of File object is used).
     * 
     * @param arg
     * @return
     */
    public boolean containsWatch(File arg) {
        // Uses the same hashCode key as watch(), so any File with an equal hash reports true.
        return watches.containsKey(arg.hashCode());
    }

    /**
     * Whether or not this context has been 'started' yet.
     * 
     * @return
     */
    public boolean isRunning() {
        return runningFlag.get();
    }
}
