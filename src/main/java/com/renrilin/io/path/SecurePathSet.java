package com.renrilin.io.path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The secure form of a PathSet (see SecurePathSetBuilder), which tells whether a secure path is
 * backed up without knowing the real path.
 */
public class SecurePathSet implements Serializable {

    private static final long serialVersionUID = 4608130689120839549L;

    private final List<SecurePath> paths = new ArrayList<SecurePath>();

    public synchronized void addSecurePath(SecurePath securePath) {
        paths.add(securePath);
    }

    public synchronized Collection<SecurePath> getAllPaths() {
        return new ArrayList<SecurePath>(paths);
    }

    /**
     * True if the nearest entry that contains the path is selected, or if the path is a folder
     * that holds a selected entry.
     */
    public synchronized boolean isSelectedOrParent(String securePath, boolean directory) {
        if (directory && !securePath.endsWith("/")) {
            securePath += "/";
        }
        SecurePath nearest = null;
        for (SecurePath path : paths) {
            if (path.contains(securePath) && (nearest == null || path.getPath().length() > nearest.getPath().length())) {
                nearest = path;
            }
            if (directory && path.isSelected() && path.getPath().startsWith(securePath)) {
                return true;
            }
        }
        return nearest != null && nearest.isSelected();
    }

    @Override
    public synchronized String toString() {
        return String.valueOf(paths);
    }
}
