/*
 * Serializable listing of one requested item within a named module, plus a list of child items
 * that grows through addChild.
 */
package com.ixlatra.common.filetransfer;

import java.io.Serializable;
import java.util.ArrayList;

public class FileListing implements Serializable {
    private static final long serialVersionUID = 2870291111991362253L;

    private final String moduleName;
    private final FileItem requested;
    private final ArrayList<FileItem> children = new ArrayList<FileItem>();

    public FileListing(String moduleName, FileItem requested) {
        this.moduleName = moduleName;
        this.requested = requested;
    }

    public String getModuleName() {
        return moduleName;
    }

    public FileItem getRequested() {
        return requested;
    }

    public void addChild(FileItem item) {
        children.add(item);
    }

    /**
     * Returns the live list, so changes made through it show in hasChildren and toString.
     */
    public ArrayList<FileItem> getChildren() {
        return children;
    }

    /**
     * False right after construction, until addChild is called.
     */
    public boolean hasChildren() {
        return children.size() > 0;
    }

    @Override
    public String toString() {
        return "FileListing[moduleName=" + moduleName + ", requested=" + requested + ", children=" + children + "]";
    }

}
