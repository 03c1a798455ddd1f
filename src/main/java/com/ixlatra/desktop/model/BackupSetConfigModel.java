/*
 * Wraps the backup set currently shown in the desktop UI and derives short display names for its
 * selected paths. setSet swaps in a set, subscribes this model to that set's path-set
 * modifications, and notifies listeners when the set changed or an update is forced. Display names
 * are cached lazily in displayNames: getDisplayName builds the cache with adjustPathSet on first
 * use. clear, setSet and the path-set modified event all drop the cache, so the next lookup
 * rebuilds it from the current paths. Accessors return defaults (0, false, empty name) while no
 * set is held.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.util.CPFormatter;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.event.Listener;
import com.renrilin.io.path.Path;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupSetConfigModel extends Model {

    /**
     * Bound to this model and registered on the set's path set in setSet, so that handleEvent
     * receives PathSetModifiedEvent.
     */
    private final Listener listener = new Listener(this);
    private BackupSetConfig set;
    /**
     * Maps each path to its short name; null means the cache must be rebuilt on the next
     * getDisplayName call.
     */
    private Map<Path, String> displayNames = null;

    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
        displayNames = null;
    }

    public boolean hasSet() {
        return set != null;
    }

    public long getId() {
        return hasSet() ? set.getId() : 0;
    }

    public BackupSetConfig getSet() {
        return set;
    }

    public boolean isDefault() {
        return hasSet() ? set.isDefault() : false;
    }

    public boolean isReadyForBackup() {
        return hasSet() ? set.isReadyForBackup() : false;
    }

    public void clear() {
        this.set = null;
        this.displayNames = null;
    }

    public void setSet(BackupSetConfig set, boolean forceUpdate) {
        // Computed before the assignment. A first set, a forced update or a set not equal to the
        // current one triggers notification. Replacing the set with an equal one swaps it silently
        // but still resets the cache.
        boolean notify = this.set == null || forceUpdate || !this.set.equals(set);
        this.set = set;
        if (set != null) {
            set.backupPaths.pathSet.addListener(listener, BackupPathsConfig.Events.PathSetModifiedEvent.class);
        }
        this.displayNames = null;
        if (notify) {
            notifyUpdate();
        }
    }

    public PathSetConfigItem getPathSet() {
        return hasSet() ? set.backupPaths.pathSet : null;
    }

    String getDisplayName(Path p) {
        return getDisplayName(p, false);
    }

    /**
     * fullPath true bypasses the cache and formats the whole path. Otherwise the cached short name
     * is used, falling back to the full path when the cache holds no non-empty value. The Mac root
     * transform is applied in both cases.
     */
    public String getDisplayName(Path path, boolean fullPath) {
        String name = null;
        if (fullPath) {
            name = CPFormatter.getPath(path.getSafePath());
        } else {
            if (displayNames == null) { // kind of ugly to check every time, but the model is now modifiable so cached info can change
                displayNames = new HashMap<Path, String>();
                // Builds names from the set's current paths; this dereferences set, so hasSet must
                // be true here.
                adjustPathSet(set.backupPaths.pathSet);
            }
            name = displayNames.get(path);
        }
        if (!LangUtils.hasValue(name)) {
            name = CPFormatter.getPath(path.getSafePath());
        }
        name = SystemModel.transformMacRoot(name);
        return name;
    }

    /**
     * Insure the pathSet has appropriate simplified names.
     */
    private void adjustPathSet(PathSetConfigItem pathSet) {
        displayNames.clear();
        List<String> fullPathNames = new ArrayList<String>();

        Collection<Path> paths = pathSet.getValue().getAllPaths();
        for (Path p : paths) {
            String fullPath = p.getSafePath();
            fullPathNames.add(fullPath);
        }

        for (Path p : paths) {
            String fullName = p.getSafePath();
            String name = fullName;
            // The search starts two characters before the end so that a trailing "/" is not taken
            // as the last separator. For example, "/a/x/" is searched from index 3, which finds
            // the "/" at 2 and gives "/x/".
            int lastIndex = Math.max(fullName.length() - 2, 0);
            int pathIndex = fullName.lastIndexOf('/', lastIndex);
            if (pathIndex >= 0) {
                name = fullName.substring(pathIndex);
            } else {
                name = fullName.substring(0, lastIndex);
            }
            // Moves one directory further left while another path ends with the same suffix. With
            // "/a/x/photos" and "/b/y/photos", "/photos" clashes, then "/x/photos" is unique, so
            // after the leading "/" is dropped the name is "x/photos". Stops once the separator
            // index reaches 0, which keeps the whole path.
            while (exists(name, fullName, fullPathNames) && (pathIndex > 0)) {
                pathIndex = fullName.lastIndexOf('/', pathIndex - 1);
                if (pathIndex >= 0) {
                    name = fullName.substring(pathIndex);
                } else {
                    name = fullName.substring(0);
                }
            }
            if (name.startsWith("/")) { // remove leading /
                name = name.substring(1);
            }
            name = CPFormatter.getPath(name, SystemModel.getInstance().getServiceOs());
            name = SystemModel.transformMacRoot(name);
            // On a Windows service OS a bare drive such as "D:" is shown as just "D".
            if (SystemModel.getInstance().isServiceOs(Os.Windows) && name.endsWith(":") && name.length() == 2) { // Windows drive root
                name = name.substring(0, 1);
            }
            displayNames.put(p, name);
        }
    }

    /**
     * Does the name match any of the other fullPathNames
     */
    private boolean exists(String name, String fullName, List<String> fullPathNames) {
        for (String currentName : fullPathNames) {
            // Entries equal to the path's own full name are skipped, so a path never clashes with
            // itself.
            if (!currentName.equals(fullName) && currentName.endsWith(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDestination(long guid) {
        return hasSet() ? set.isDestination(guid) : false;
    }

    public int getPriority() {
        // Returns Integer.MAX_VALUE when no set is held.
        return hasSet() ? set.priority.getValue() : Integer.MAX_VALUE;
    }

    public String getName() {
        return hasSet() ? set.name.getValue() : "";
    }

}
