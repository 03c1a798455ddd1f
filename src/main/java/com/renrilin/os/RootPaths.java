/*
 * Keeps a list of root paths for the machine's volumes and answers whether a given path lies under
 * one of them. Static helpers enumerate the volumes, using the Mac volume enumerator first and
 * filtered File.listRoots() entries as the fallback, and can narrow them to fixed drives on
 * Windows. An instance is filled from those volumes by its constructor, or by a VolumeWatcher that
 * first calls initialVolumes and later changedVolumes as drives come and go. All reads and writes
 * of the root list lock on that list, so callers on other threads see consistent snapshots.
 */
package com.renrilin.os;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.util.VolumeEnumerator;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.util.EnumItem;
import com.jniwrapper.win32.io.FileSystem;
import com.jniwrapper.win32.io.FileSystem.DriveType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RootPaths implements VolumeWatcher.IVolumeHandler {
    private static final Logger log = LoggerFactory.getLogger(RootPaths.class);
    /**
     * Guarded by its own monitor; every method that reads or changes it synchronizes on this list,
     * and getPaths hands out copies rather than the list itself.
     */
    private final List<Path> roots = new ArrayList<Path>();

    /**
     * Set by init and never reset; hasRoot checks it to catch use before any volumes were
     * supplied.
     */
    private boolean initialized = false;

    public RootPaths() {
    }

    /**
     * @param rootFiles
     *            Initial list of root files
     */
    public RootPaths(Collection<Volume> rootFiles) {
        this.init(rootFiles);
    }

    /**
     * Replaces the whole list in one locked step, so a re-delivered initial set from the watcher
     * discards any earlier roots instead of adding duplicates.
     */
    private void init(Collection<Volume> rootFiles) {
        synchronized (this.roots) {
            this.roots.clear();
            for (Volume v : rootFiles) {
                this.roots.add(newPath(v));
            }
            this.initialized = true;
        }
    }

    /**
     * Returns true if the specified path has a root path associated with it.
     * 
     * @param child
     *            the path to check
     * @return true if path has a root path associated with it
     */
    public boolean hasRoot(Path child) {
        synchronized (roots) {
            if (!initialized) {
                // With assertions enabled this throws; without them the warning is logged and the
                // loop runs over an empty list, so the result is false.
                assert false;
                log.warn("Unable to determine if file has a root, RootPaths not initialized. This is bad and shouldn't ever happen.");
            }
            // Returns true on the first root that contains the child; for example, on a Mac with
            // roots "/" and "/Volumes/Backup", the child "/Volumes/Backup/docs" skips "/" and
            // matches the second root.
            for (Path root : roots) {
                // on a macintosh the root "/" does not count as the root of paths under /Volumes
                if ((SystemProperties.isOs(Os.Macintosh) && root.getComparePath().equals("/") && child.getComparePath()
                        .indexOf("/Volumes/") > -1)
                        || !root.contains(child)) {
                    continue;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Returns a copy of the root paths.
     */
    public List<Path> getPaths() {
        synchronized (roots) {
            return new ArrayList<Path>(roots);
        }
    }

    @Override
    public void initialVolumes(Collection<Volume> volumes) {
        this.init(volumes);
        log.debug("Volumes initialized: roots={}", this.getPaths());
    }

    @Override
    public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
        // Additions are applied before removals, each under its own lock, so another thread may
        // briefly see the added roots while removed ones are still present.
        for (Volume a : added) {
            this.volumeAdded(a);
        }
        for (Volume r : removed) {
            this.volumeRemoved(r);
        }
    }

    private void volumeAdded(Volume volume) {
        synchronized (roots) {
            Path path = this.newPath(volume);
            roots.add(path);
        }
        log.debug("Volume added: volume={}, roots={}", volume, this.getPaths());
    }

    private void volumeRemoved(Volume volume) {
        synchronized (roots) {
            // Removal builds a fresh Path from the same volume and drops the stored entry only if
            // it is equal to this new one; an unmatched volume leaves the list unchanged.
            Path path = this.newPath(volume);
            roots.remove(path);
        }
        log.debug("Volume removed: volume={}, roots={}", volume, this.getPaths());
    }

    /**
     * Each root is built from the volume's absolute root directory, so the same volume always
     * yields a Path with the same text whether it is being added or removed.
     */
    private static final Path newPath(Volume volume) {
        return new Path(volume.getRootDir().getAbsolutePath(), true);
    }

    public static RootPaths getRootPaths() {
        return new RootPaths(RootPaths.getRootFiles());
    }

    public static RootPaths getFixedRootPaths() {
        return new RootPaths(RootPaths.getFixedRootFiles());
    }

    /**
     * Get a list of fixed drives
     * 
     * @return the root volumes, limited to fixed drives on Windows
     */
    public static List<Volume> getFixedRootFiles() {
        List<Volume> rootFiles = RootPaths.getRootFiles();
        DriveType driveType = null;
        // An explicit iterator is used so that entries can be removed safely while looping.
        for (Iterator<Volume> iterator = rootFiles.iterator(); iterator.hasNext();) {
            Volume root = iterator.next();
            // Only Windows reports drive types, so on every other OS the full list comes back
            // unfiltered.
            if (SystemProperties.isOs(Os.Windows)) {
                driveType = FileSystem.getDriveType(root.getRootDir().getAbsoluteFile());
                if (!driveType.equals(DriveType.FIXED)) {
                    iterator.remove();
                }
            }
        }
        return rootFiles;
    }

    /**
     * Retrieves the root volumes of the local machine, sorted.
     * 
     * @return the root volumes
     */
    public static List<Volume> getRootFiles() {

        List<Volume> roots;
        // Only the Mac has a native enumerator; on other systems the empty list forces the
        // File.listRoots() fallback below.
        if (SystemProperties.isOs(Os.Macintosh)) {
            roots = VolumeEnumerator.getVolumes();
        } else {
            roots = new ArrayList<Volume>();
        }
        if (roots.isEmpty()) {
            // no volumes enumerated, so fall back to the roots java lists
            File[] fileRoots = File.listRoots();
            // The trace check skips building the Arrays.asList wrapper when tracing is off.
            if (log.isTraceEnabled()) {
                log.trace("File.listRoots() = {}", Arrays.asList(fileRoots));
            }
            for (File f : fileRoots) {
                if (isValidRoot(f)) {
                    Volume v = new Volume(f.getName(), f);
                    roots.add(v);
                    log.trace("Include: {}", v);
                } else {
                    if (log.isTraceEnabled()) {
                        if (SystemProperties.isOs(Os.Windows)) {
                            // just log the drive type
                            DriveType driveType = FileSystem.getDriveType(f.getAbsoluteFile());
                            log.trace("Exclude: {}; driveType={}", f, driveType.getValue());
                        } else {
                            log.trace("Exclude: {}", f);
                        }
                    }
                }
            }
        }

        // sort
        Collections.sort(roots);

        log.trace("RootFiles = {}", roots);
        return roots;
    }

    /**
     * Returns null on any OS other than Mac. On a Mac it takes the name of the enumerated volume
     * mounted at "/", or asks FileUtility when no such volume has a usable name.
     */
    public static String getMacRootVolumeName() {
        String macRootDriveName = null;
        if (SystemProperties.isOs(Os.Macintosh)) {
            List<Volume> rootFiles = RootPaths.getRootFiles();
            for (Volume v : rootFiles) {
                if (v.getRootDir().getAbsolutePath().equals("/")) {
                    macRootDriveName = v.getName();
                    break;
                }
            }

            if (!LangUtils.hasValue(macRootDriveName)) {
                macRootDriveName = FileUtility.getMacRootVolumeName();
            }
        }
        return macRootDriveName;
    }

    /**
     * On Windows, fixed, RAM-disk and network drives count; removable drives count unless their
     * path starts with A or B, so "E:\" on a USB key is kept while "A:\" is dropped; CD-ROM and
     * other types are dropped. Every root counts on other systems.
     */
    private static boolean isValidRoot(File file) {
        if (SystemProperties.isOs(Os.Windows)) {
            DriveType driveType = FileSystem.getDriveType(file.getAbsoluteFile());
            if (driveType.isOneOf(new EnumItem[] { DriveType.FIXED, DriveType.RAMDISK, DriveType.REMOTE })) {
                return true;
            } else {
                String name = file.getPath().toUpperCase();
                if (driveType.equals(DriveType.REMOVABLE) && !name.startsWith("A") && !name.startsWith("B")) {
                    // although it's removable, it's not A: or B: (floppy), so include it; examples: ZIP, USB key
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append("RootPaths[");
        b.append("roots = ").append(this.getPaths());
        b.append("]");

        return b.toString();
    }

    /**
     * Runs the watcher by hand: start it, wait for Enter, stop and restart it, wait again, then
     * stop it, logging volume changes the whole time.
     */
    public static void main(String[] args) {
        try {
            RootPaths roots = new RootPaths();
            VolumeWatcher watcher = new VolumeWatcher();
            watcher.addHandler(roots);

            watcher.start();
            waitForInput();

            log.info("Restarting watcher!");
            watcher.stop();

            watcher.start();
            waitForInput();

            log.info("Stopping watcher");
            watcher.stop();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void waitForInput() throws IOException {
        // The reader is not closed, so System.in stays open for the second wait.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        in.readLine();
    }
}
