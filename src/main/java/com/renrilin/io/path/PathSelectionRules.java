/*
 * Decides whether a path is backed up. It checks the compare path, which carries a trailing slash
 * for directories, against the system excludes, then the user excludes, then the PathSet
 * selection. An exclude match always wins, so a path inside the selection can still come back
 * EXCLUDED. The host exclude list takes no part in that decision; only the isExcludedForHost
 * methods and toString read it.
 */
package com.renrilin.io.path;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The file selection rules are the selected paths to back up, the user exclude rules, system exclude rules, and
 * host-system exclude rules. This class enforces these rules when we need to figure out if a file should be selected.
 */
public class PathSelectionRules implements Serializable {

    private static final long serialVersionUID = 8184049932442599159L;

    private static final Logger log = LoggerFactory.getLogger(PathSelectionRules.class);

    /**
     * NOT_SELECTED means no exclude matched but the PathSet does not select the path; EXCLUDED
     * means an exclude pattern matched, whether or not the path is selected.
     */
    public static enum SelectedCode {
        SELECTED, NOT_SELECTED, EXCLUDED
    };

    private final PathSet pathSet;

    private final PatternList userExcludes;

    private final PatternList systemExcludes;

    private final PatternList hostSystemExcludes;

    public PathSelectionRules(PathSet pathSet, PatternList userExcludes, PatternList systemExcludes,
            PatternList hostSystemExcludes) {
        this.pathSet = pathSet;
        this.userExcludes = userExcludes;
        this.systemExcludes = systemExcludes;
        this.hostSystemExcludes = hostSystemExcludes;
    }

    /**
     * Checks ONLY if the path is included in the original selection set.
     */
    public boolean isWithinPathSet(Path path) {
        // Skips every exclude list, so this can be true for a path that getSelectedCode reports as
        // EXCLUDED.
        return this.pathSet.isSelected(path.getComparePath());
    }

    /**
     * Checks the path against the system and user exclude patterns.
     */
    public boolean isExcluded(Path path) {
        // test excludes
        String comparePath = path.getComparePath();

        if (this.systemExcludes.match(comparePath)) {
            return true;
        }

        if (this.userExcludes.match(comparePath)) {
            return true;
        }

        return false;
    }

    public boolean isExcludedForHost() {
        // Takes no path and is true whenever at least one host exclude pattern exists.
        return this.hostSystemExcludes.size() > 0;
    }

    public boolean isExcludedForUser(Path path) {
        // test excludes
        String comparePath = path.getComparePath();
        return this.userExcludes.match(comparePath);
    }

    public boolean isExcludedForSystem(Path path) {
        // test excludes
        String comparePath = path.getComparePath();
        return this.systemExcludes.match(comparePath);
    }

    public boolean isExcludedForHost(Path path) {
        // test excludes
        String comparePath = path.getComparePath();
        return this.hostSystemExcludes.match(comparePath);
    }

    public boolean isSelected(File path) {
        return SelectedCode.SELECTED == getSelectedCode(path);
    }

    public boolean isSelected(Path path) {
        return SelectedCode.SELECTED == getSelectedCode(path);
    }

    public boolean isSelected(String path, boolean directory) {
        // Adds the trailing slash for directories first, so "docs" with directory set to true is
        // matched as "docs/".
        return SelectedCode.SELECTED == getSelectedCode(Path.getComparePath(path, directory));
    }

    public boolean isSelectedOrParent(Path path) {
        // For a directory the compare path already ends in a slash, so the getComparePath call
        // inside isSelected leaves it unchanged.
        return isSelectedOrParent(path.getComparePath(), path.isDirectory());
    }

    public boolean isSelectedOrParent(String path, boolean directory) {
        // The second check goes straight to the PathSet with the raw path and flag, so the exclude
        // lists do not filter it here.
        return isSelected(path, directory) || this.pathSet.isParentOfPathSet(path, directory);
    }

    public SelectedCode getSelectedCode(File path) {
        // new Path(File) asks FileUtility.isDirectory on the file to decide whether to append the
        // trailing slash before matching.
        return getSelectedCode(new Path(path));
    }

    public SelectedCode getSelectedCode(Path path) {
        return getSelectedCode(path.getComparePath());
    }

    private SelectedCode getSelectedCode(String comparePath) {
        // Both exclude lists give the same EXCLUDED code, so they are checked before selection and
        // no selected path can override them.
        if (this.systemExcludes.match(comparePath)) {
            return SelectedCode.EXCLUDED;
        }

        if (this.userExcludes.match(comparePath)) {
            return SelectedCode.EXCLUDED;
        }

        boolean selected = this.pathSet.isSelected(comparePath);
        return selected ? SelectedCode.SELECTED : SelectedCode.NOT_SELECTED;
    }

    public Collection<Path> getTopLevelPaths() {
        return this.pathSet.getTopLevelPaths();
    }

    public Collection<Path> getAllSelectedPaths() {
        return this.pathSet.getAllSelectedPaths();
    }

    public boolean isEmpty() {
        return this.pathSet.isEmpty();
    }

    public IPatternList getAllExcludes() {
        IPatternList p = new PatternList();
        p.addPatterns(userExcludes);
        // Host excludes are left out of the combined list.
        p.addPatterns(systemExcludes);
        return p;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("PathSelectionRules[");
        buffer.append("pathSet = ").append(this.pathSet);
        buffer.append(", userExcludes = ").append(this.userExcludes);
        // The system and host exclude lists are printed only when trace logging is on.
        if (log.isTraceEnabled()) {
            buffer.append(", systemExcludes = ").append(this.systemExcludes);
            buffer.append(", hostSystemExcludes = ").append(this.hostSystemExcludes);
        }
        buffer.append("]");

        return buffer.toString();
    }

    public static void main(String[] args) {
        // This case-insensitive pattern matches ".exe" at the end of the text, or ".exe" followed
        // by a slash and more. "file.exe" takes the $ branch, so the program prints matches=true.
        Pattern p = Pattern.compile("(?i).*\\Q.exe\\E($|/.*)");
        
        String test = "file.exe";
        
        boolean matches = p.matcher(test).matches();
        
        System.out.println("matches=" + matches);
        
    }
}
