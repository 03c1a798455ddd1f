package com.renrilin.io.path;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.DeltaList;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents a set of paths that are included or excluded.
 * 
 * Paths are included by addPath and excluded by removePath. A path inherits the selection of its nearest ancestor in
 * the set, so an entry is only kept when its selection differs from the inherited one.
 */
public final class PathSet implements Serializable, Cloneable {

    private static final long serialVersionUID = -8317300220275558003L;

    private static final Logger log = LoggerFactory.getLogger(PathSet.class);

    private Os os;
    /**
     * Iteration order is children before parents, so the first entry that contains a path is its
     * nearest ancestor; isSelected, removeRedundantChildPaths and loadTopLevelPaths all rely on
     * this order.
     */
    private final TreeSet<Path> paths = new TreeSet<Path>(new ReversePathComparator());
    private boolean cleared = false;

    // loaded only upon request (see getTopLevelPaths())
    private transient List<Path> topLevelPaths;

    public Os getOs() {
        if (os == null) {
            os = SystemProperties.getOs();
        }
        return os;
    }

    public void setOs(Os os) {
        this.os = os;
    }

    public void setOsAndPruneInvalidPaths(Os os) {
        setOs(os);
        synchronized (paths) {
            topLevelPaths = null;
            Iterator<Path> iter = paths.iterator();
            while (iter.hasNext()) {
                Path path = iter.next();

                // don't prune variables
                if (!PathSetVariables.isPathSetVariable(path)) {
                    boolean valid = FileUtility.isSafePathAValidPath(path.getSafePath(), os);
                    if (!valid) {
                        log.info("Removing invalid path=" + path);
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Resolves undetermined paths that exist on disk; those that turn out to be directories are re-added as
     * directory paths.
     * 
     * @return true if any undetermined path was resolved
     */
    public boolean resolveUndeterminedPaths() {
        boolean result;

        synchronized (paths) {
            boolean changed = false;
            topLevelPaths = null;
            List<Path> toReAdd = new ArrayList<Path>();

            Iterator<Path> iter = paths.iterator();
            while (iter.hasNext()) {
                Path path = iter.next();
                boolean undetermined = path.isUndetermined();
                if (undetermined && !PathSetVariables.isPathSetVariable(path)) {
                    File file = new File(path.getComparePath());
                    if (file.exists()) {
                        changed = true;
                        // The flag is cleared in place; a file that is not a directory keeps its
                        // entry and only loses the undetermined mark.
                        path.setUndetermined(false);
                        if (!path.isDirectory()) {
                            if (FileUtility.isDirectory(file)) {
                                log.debug("Resolving undetermined path to a directory. " + path);
                                // The path is taken out and added again only after the loop, since
                                // adding to the TreeSet while iterating it would throw
                                // ConcurrentModificationException.
                                iter.remove();

                                Path newPath = new Path(path.getSafePath(), true);
                                newPath.setSelected(path.isSelected());
                                toReAdd.add(newPath);
                            }
                        }
                    }
                }
            }

            // re-add paths that were removed during the scan and prune if required
            if (toReAdd.size() > 0) {
                for (Path p : toReAdd) {
                    paths.add(p);
                }

                // Re-adding bypasses addPath, so entries that now match their inherited selection
                // are pruned here instead.
                prune();
            }
            result = changed;
        }

        return result;
    }

    public boolean addPath(File file) {
        return addPath(new Path(file));
    }

    public boolean addPath(Path path) {
        return addPath(path, false);
    }

    /**
     * @param path the path to add which must not be null
     * @param overrideChildPaths if true all descendants of the path are removed before adding the path
     * @return true if the path was added to the set
     */
    public boolean addPath(Path path, boolean overrideChildPaths) {
        synchronized (paths) {
            // Any change can alter which paths are top level, so the cached list is dropped and
            // rebuilt on the next request.
            topLevelPaths = null;

            // An equal entry already present means nothing changes, so the set and its children
            // stay as they are.
            if (paths.contains(path)) {
                return false;
            }

            // An entry for the same file with the opposite selection is removed first; otherwise
            // both selections would sit side by side and contains() would not find the duplicate.
            removeSameFilePath(path);
            // Needed-ness is worked out before children are removed, against the ancestors only,
            // since descendants never affect what this path inherits.
            boolean needed = isPathNeeded(path);

            // override children switch
            if (overrideChildPaths) {
                removeRedundantChildPathsWithOverride(path);
            } else {
                removeRedundantChildPaths(path);
            }

            if (needed) {
                paths.add(path);
            }

            return needed;
        }
    }

    public void addPaths(Collection<Path> paths) {
        synchronized (this.paths) {
            for (Path path : paths) {
                addPath(path);
            }
        }
    }

    public boolean removePath(File file) {
        Path path = new Path(file);
        return removePath(path);
    }

    // defers to addPath by calling path.setSelected(false)
    public boolean removePath(Path path) {
        path.setSelected(false);
        return addPath(path);
    }

    // this should only ever be called from addPath
    private boolean removeSameFilePath(Path path) {
        Path tmpPath = new Path(path.getComparePath(), path.isDirectory());
        tmpPath.setSelected(!path.isSelected());
        return paths.remove(tmpPath);
    }

    private void removeRedundantChildPathsWithOverride(Path parent) {
        // headSet(parent, false) holds the entries ordered before the parent, which include its
        // descendants; walking it descending starts next to the parent and stops at the first
        // entry outside it.
        Iterator<Path> iterator = paths.headSet(parent, false).descendingIterator();
        while (iterator.hasNext()) {
            Path path = iterator.next();
            if (!parent.contains(path)) {
                // Beyond scope; break here
                break;
            } else {
                iterator.remove();
            }
        }
    }

    private void removeRedundantChildPaths(Path parent) {
        // Set of removed paths; descendants of a removed path are kept
        Set<Path> removedPaths = new TreeSet<Path>(new ReversePathComparator());
        // Only the nearest explicit descendants are dropped; entries under a dropped one keep
        // their own selection, because after the parent is added they still differ from what they
        // inherit.
        Iterator<Path> iterator = paths.headSet(parent, false).descendingIterator();
        childloop: while (iterator.hasNext()) {
            Path path = iterator.next();

            if (!parent.contains(path)) {
                // Beyond scope; break here
                break;
            }

            // A path under one already removed is skipped, so a deeper exception that was relative
            // to the removed entry stays in the set.
            for (Path removed : removedPaths) {
                if (removed.contains(path)) {
                    continue childloop;
                }
            }

            // Remove the path and append it to the list...
            iterator.remove();
            removedPaths.add(path);
        }
    }

    public Object clone() {
        Object o;
        try {
            // Cloning makes a deep copy through serialization; the transient top-level cache is
            // not copied and is rebuilt when needed.
            o = Serializer.copy(this);
        } catch (Throwable e) {
            throw new RuntimeException("Unable to clone PathSet.", e);
        }
        return o;
    }

    /**
     * Removes entries that are no longer needed and marks the set cleared when nothing remains.
     */
    private void prune() {
        Iterator<Path> iter = paths.iterator();
        while (iter.hasNext()) {
            Path path = iter.next();
            if (!isPathNeeded(path)) {
                iter.remove();
            }
        }

        // Pruning everything away marks the set cleared, which also changes its checksum.
        cleared = paths.isEmpty();
    }

    /**
     * Returns true if the path's selection differs from the selection inherited from its parent, or if it is an
     * unselected path set variable.
     * 
     * @param path
     * @return
     */
    private boolean isPathNeeded(Path path) {
        boolean selected = path.isSelected();

        // an unselected path set variable is always needed
        if (!selected && PathSetVariables.isPathSetVariable(path)) {
            return true;
        }

        String parentPath = path.getParentPath();
        boolean inheritedValue;
        if (parentPath != null) {
            inheritedValue = isSelected(parentPath);
        } else {
            // A root has nothing to inherit, so it counts as unselected and only selected roots
            // are stored.
            inheritedValue = false;
        }

        // Returns true if the new selected value does not match the inherited value
        return selected != inheritedValue;
    }

    /**
     * Clears the contents of the path set
     */
    public void clear() {
        synchronized (paths) {
            paths.clear();
            topLevelPaths = null;
            cleared = true;
        }
    }

    /**
     * Returns true if the set is explicitly cleared.
     * 
     * @return
     */
    public boolean isCleared() {
        return cleared;
    }

    /**
     * Sets the path set as cleared
     * 
     * @param cleared
     */
    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }

    /**
     * Retrieves the selected paths that are not contained by another selected directory in this path set.
     * 
     * @return
     */
    public Collection<Path> getTopLevelPaths() {
        synchronized (paths) {
            loadTopLevelPaths();
            return new ArrayList<Path>(topLevelPaths);
        }
    }

    /**
     * This is loaded from the point of view of selection only, that is, what is selected and not contained by a
     * selected directory.
     */
    private void loadTopLevelPaths() {
        synchronized (paths) {
            if (topLevelPaths == null) {
                // The stored order is children first, so reversing puts roots before children; a
                // selected directory is then always seen before the paths it contains.
                topLevelPaths = new ArrayList<Path>(paths);
                Collections.reverse(topLevelPaths);

                Path previous = null;
                Iterator<Path> iter = topLevelPaths.iterator();
                while (iter.hasNext()) {
                    Path path = iter.next();
                    if (path.isSelected()) {
                        // Only the last kept path is compared, which is enough because paths under
                        // one directory follow it directly in this order.
                        if (previous == null || !previous.isDirectory() || !previous.contains(path)) {
                            // no containment, keep
                            previous = path;
                        } else {
                            // contained by previous, discard
                            iter.remove();
                        }
                    } else {
                        // not selected, discard
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Retrieves the fileIds of the top level paths of this path set.
     * 
     * @return
     */
    public List<FileId> getTopLevelFileIds() {
        Collection<Path> selected = getTopLevelPaths();
        List<FileId> fileIds = new ArrayList<FileId>(selected.size());
        for (Path path : selected) {
            FileId fileId = path.getFileId();
            fileIds.add(fileId);
        }
        return fileIds;
    }

    /**
     * Returns true if the path provided is a directory that contains one of the top level paths.
     * 
     * @param path
     * @param directory
     * @return
     */
    public boolean isParentOfPathSet(String path, boolean directory) {
        if (directory) {
            Path parent = new Path(path, directory);

            synchronized (paths) {
                loadTopLevelPaths();

                for (Path topLevelPath : topLevelPaths) {
                    if (parent.contains(topLevelPath)) {
                        if (log.isTraceEnabled()) {
                            log.trace("Path is a parent of the path set - path=" + path);
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the selection of the nearest entry in the set that contains the file, or false if there is none.
     * 
     * @param file
     * @return
     */
    public boolean isSelected(File file) {
        return isSelected(new Path(file));
    }

    public boolean isSelected(Path path) {
        return isSelected(path.getComparePath());
    }

    boolean isSelected(String comparePath) {
        synchronized (paths) {
            boolean safeVolume = false;
            // volumes only match an exact entry
            if (FileUtility.isSafePathAVolume(comparePath)) {
                safeVolume = true;
            } else if (Os.Macintosh.equals(os) && "/Volumes/".equals(comparePath)) {
                safeVolume = true;
            }

            if (safeVolume) {
                Path volumePath = new Path(comparePath, true);

                for (Path path : paths) {
                    if (path.equals(volumePath)) {
                        return path.isSelected();
                    }
                }

                return false;
            } else {
                // Children come first, so the first entry that contains the path is the closest
                // one and its selection wins.
                for (Path path : paths) {
                    if (path.contains(comparePath)) {
                        return path.isSelected();
                    }
                }

                return false;
            }
        }
    }

    public boolean isSelected(FileId id) {
        synchronized (paths) {
            for (Path path : paths) {
                // The first match in children-first order is returned, so a deeper entry with the
                // same FileId wins.
                if (path.getFileId().equals(id)) {
                    return path.isSelected();
                }
            }
            return false;
        }
    }

    // This method does not care about selection, for example if folder C:/folder is explicitly removed
    // but C:/folder/file is added to the pathset.
    public boolean exists(FileId id) {
        synchronized (paths) {
            for (Path path : paths) {
                if (path.getFileId().equals(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean equals(Object obj) {
        // Equality is by checksum, so two sets with the same entries and cleared flag are equal
        // whatever their Os.
        if (obj instanceof PathSet) {
            return this.matches((PathSet) obj);
        }
        return super.equals(obj);
    }

    public int hashCode() {
        return getChecksum().hashCode();
    }

    public String toString() {
        return "" + paths + (cleared ? "cleared" : "");
    }

    public boolean matches(PathSet another) {
        return getChecksum().equals(another.getChecksum());
    }

    public MD5Value getChecksum() {
        synchronized (paths) {
            StringBuffer buffer = new StringBuffer();
            // The cleared flag feeds the checksum only when true, so an empty cleared set and an
            // empty set not cleared give different checksums.
            if (cleared) {
                buffer.append(cleared);
            }
            for (Path path : paths) {
                buffer.append(path.getChecksumString());
            }
            return new MD5Value(MD5.generateChecksum(buffer.toString()));
        }
    }

    /**
     * Returns a copy of all paths in "reverse" order: Roots come before children. The selection of each path should
     * be examined separately.
     */
    public Collection<Path> getAllPaths() {
        synchronized (paths) {
            // create the list so we can modify
            List<Path> copy = new ArrayList<Path>(paths); // Original is backwards

            // reverse it
            Collections.reverse(copy);

            return copy;
        }
    }

    /**
     * Returns a copy of all selected paths, roots before children. A path can be selected without an ancestral path
     * also being selected.
     */
    public Collection<Path> getAllSelectedPaths() {
        synchronized (paths) {
            Collection<Path> copy = getAllPaths();
            Iterator<Path> iter = copy.iterator();
            while (iter.hasNext()) {
                Path path = iter.next();
                if (!path.isSelected()) {
                    iter.remove();
                }
            }
            return copy;
        }
    }

    void removeEntry(Path path) {
        synchronized (paths) {
            topLevelPaths = null;
            paths.remove(path);
        }
    }

    public DeltaList<Path> buildDeltaList(PathSet other) {
        DeltaList<Path> pd = new DeltaList<Path>();

        Collection<Path> thisAllPaths = getAllPaths();
        Collection<Path> otherAllPaths = other.getAllPaths();

        // additions are all elements in 'this'
        pd.getAdditions().addAll(thisAllPaths);

        // removals are simply elements in 'other' that are not in 'this'
        for (Path path : otherAllPaths) {
            // Additions hold every path of this set, so applying them to the other set replaces
            // its state rather than adding a small difference.
            if (!thisAllPaths.contains(path)) {
                pd.getRemovals().add(path);
            }
        }

        return pd;
    }

    public void merge(DeltaList<Path> deltas) {
        List<Path> additions = deltas.getAdditions();
        List<Path> removals = deltas.getRemovals();

        // remove all removals from actual entries
        for (Path removal : removals) {
            removeEntry(removal);
        }

        // add all additions
        for (Path addition : additions) {
            addPath(addition);
        }

        // for every removal that is selected and a variable, negate it and drop it back in
        for (Path removal : removals) {
            if (removal.isSelected() && PathSetVariables.isPathSetVariable(removal)) {
                // change selected state
                removal.setSelected(false);
                addPath(removal);
            }
        }
    }

    /**
     * Reverses the natural path ordering, so that "/Users/someone/Desktop" comes before "/Users/someone".
     */
    public static class ReversePathComparator implements Comparator<Path>, Serializable {

        private static final long serialVersionUID = 710183028279463309L;

        public int compare(Path o1, Path o2) {
            return o2.compareTo(o1);
        }

    }

    /**
     * Returns true if the path set has no top level paths.
     * 
     * @return
     */
    public boolean isEmpty() {
        // A set holding only unselected entries has no top-level paths and counts as empty.
        return !LangUtils.hasElements(getTopLevelPaths());
    }
}
