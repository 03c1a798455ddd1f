package com.renrilin.os;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches for Volumes being added to and removed from a computer and fires events for changes.
 */
public class VolumeWatcher extends AWorker {
    private static final Logger log = LoggerFactory.getLogger(VolumeWatcher.class, "VW:: ");

    // default is 10 sec.
    private static final long DEFAULT_DELAY = 10 * 1000;

    private final long originalDelay;
    private long delay;

    private final Set<IVolumeHandler> handlers = new HashSet<IVolumeHandler>();
    /**
     * Keyed by root directory, so change detection compares root directories only; a volume
     * renamed at the same root is not reported.
     */
    private final Map<File, Volume> volumes = new HashMap<File, Volume>();

    private boolean initialized = false;

    public VolumeWatcher() {
        this(DEFAULT_DELAY);
    }

    public VolumeWatcher(long delay) {
        super("VolumeWatcher");
        this.originalDelay = delay;
        this.delay = delay;
    }

    /**
     * Zero or negative values fall back to DEFAULT_DELAY, not to the value given at construction.
     * wakeup makes the new delay take effect now.
     */
    public void setDelay(long delay) {
        if (delay <= 0) {
            delay = DEFAULT_DELAY;
        }
        this.delay = delay;
        wakeup();
    }

    /**
     * Unlike setDelay this does not call wakeup, so the current wait runs out first.
     */
    public void resetDelay() {
        this.delay = originalDelay;
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public synchronized void stop() {
        super.stop();
    }

    @Override
    public void wakeup() {
        super.wakeup();
    }

    /**
     * Runs while holding the watcher's monitor, so a handler must not block on anything that waits
     * for this watcher.
     */
    public final synchronized void addHandler(IVolumeHandler handler) {
        assert handler != null;
        this.handlers.add(handler);
        // now provide the initial volumes to this handler if we've already scanned the volumes
        if (initialized) {
            // do not allow client to modify the collection!
            List<Volume> copy = this.getCachedVolumes();
            handler.initialVolumes(copy);
        }
    }

    public final synchronized void removeHandler(IVolumeHandler handler) {
        this.handlers.remove(handler);
    }

    private final synchronized List<IVolumeHandler> getHandlers() {
        return new ArrayList<IVolumeHandler>(this.handlers);
    }

    /**
     * Retrieves volumes on the local machine.
     * 
     * @return Volumes retrieved from the local machine.
     */
    protected List<Volume> getVolumes() {
        return RootPaths.getRootFiles();
    }

    /**
     * Retrieves the current list of volumes that has already been found.
     * 
     * @return the cached volumes
     */
    public List<Volume> getCachedVolumes() {
        // do not allow client to modify the collection!
        synchronized (this.volumes) {
            return new ArrayList<Volume>(this.volumes.values());
        }
    }

    /**
     * Replaces the cached volumes with the volumes currently on the local machine.
     * 
     * @return false if no list of volumes could be retrieved
     */
    private final boolean populateVolumes() {
        // get the list of volumes
        List<Volume> toWatch = this.getVolumes();
        if (toWatch != null) {
            log.trace("Volumes - before: {} | new: {}", this.volumes, toWatch);
            synchronized (this.volumes) {
                // reset the watched volumes
                volumes.clear();
                for (Volume volume : toWatch) {
                    this.volumes.put(volume.getRootDir(), volume);
                }
            }
            return true;
        }
        else {
            log.debug("Invalid list of volumes");
            return false;
        }
    }

    public synchronized void log() {
        synchronized (this.volumes) {
            log.info("VolumeWatcher.volumes=" + this.volumes);
        }
    }

    // // // // // // // // // // Worker Stuff // // // // // // // // //

    @Override
    protected void initialize() throws Exception {
        super.initialize();
        this.populateVolumes();
        // do not allow client to modify the collection!
        List<Volume> copy = this.getCachedVolumes();
        for (IVolumeHandler handler : this.getHandlers()) {
            handler.initialVolumes(copy);
        }
        this.initialized = true;
    }

    @Override
    protected void doWork() throws Throwable {
        // Snapshot of the previous map taken before rescanning; once entries still present are
        // removed, only vanished roots remain.
        Map<File, Volume> removed;
        synchronized (this.volumes) {
            // start by assuming all volumes were removed
            removed = new HashMap<File, Volume>(this.volumes);
        }

        // populate current list of volumes
        boolean validList = this.populateVolumes();

        // if we weren't able to get a valid list of volumes to watch,
        // we can't check for changes
        if (!validList) {
            log.info("Empty volume list, skipping check");
            return;
        }

        // check for volumes added
        List<Volume> added = new ArrayList<Volume>();
        synchronized (this.volumes) {
            for (Volume v : this.volumes.values()) {
                if (!removed.containsKey(v.getRootDir())) {
                    added.add(v);
                }
            }

            // keep only the volumes that are no longer in the updated list of volumes
            for (Iterator<File> iterator = removed.keySet().iterator(); iterator.hasNext();) {
                File oldFile = iterator.next();
                if (this.volumes.containsKey(oldFile)) {
                    // volume not removed
                    iterator.remove();
                }
            }
        }

        // notify about changes
        if (added.size() > 0 || removed.size() > 0) {
            List<IVolumeHandler> copy = this.getHandlers();
            Collection<Volume> values = removed.values();
            log.info("Changed - added={}, removed={}", added, values);
            for (IVolumeHandler handler : copy) {
                // Handlers receive a view of the local map rather than a shared cache, so later
                // polls do not alter what they were given.
                handler.changedVolumes(added, values);
            }
        }
    }

    @Override
    protected void delay() throws InterruptedException {
        synchronized (this) {
            try {
                // The watcher's monitor is released during the wait, so wakeup and addHandler can
                // proceed meanwhile.
                this.wait(this.delay);
            }
            catch (InterruptedException e) {
                // Clears the interrupt flag and returns normally, so an interrupt only shortens
                // one delay.
                Thread.interrupted();
            }
        }
    }

    @Override
    protected boolean handleException(Throwable e) {
        DebugException d = new DebugException("Exception in NetworkInterfaceWatcher! " + e, e);
        log.warn(d.getMessage(), d);
        // Returning true means the worker keeps running after any exception.
        return true;
    }

    public static interface IVolumeHandler {
        void initialVolumes(Collection<Volume> volumes);

        void changedVolumes(Collection<Volume> added, Collection<Volume> removed);
    }
}
