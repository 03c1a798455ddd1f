package com.renrilin.io.path;

import java.io.Serializable;

/**
 * A selected or deselected path whose components are the hex FileIds of the real path's
 * components; a folder ends with "/".
 */
public class SecurePath implements Serializable {

    private static final long serialVersionUID = -2930143926372047961L;

    private final String path;
    private final boolean selected;

    public SecurePath(String path, boolean selected) {
        this.path = path;
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isDirectory() {
        return path.endsWith("/");
    }

    /**
     * A folder contains everything below it; a file only itself.
     */
    public boolean contains(String securePath) {
        return isDirectory() ? securePath.startsWith(path) : securePath.equals(path);
    }

    @Override
    public String toString() {
        return (selected ? "+" : "-") + path;
    }
}
