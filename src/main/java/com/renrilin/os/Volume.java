/*
 * A named volume with its root directory, ordered by name and then by root directory so that lists
 * of volumes sort in the same order every time.
 */
package com.renrilin.os;

import java.io.File;

public class Volume implements Comparable<Volume> {

    private final String name;
    private final File rootDir;

    public Volume(String name, File rootDir) {
        super();
        this.name = name;
        this.rootDir = rootDir;
    }

    public String getName() {
        return name;
    }

    public File getRootDir() {
        return rootDir;
    }

    @Override
    public int compareTo(Volume o) {
        // A null name throws NullPointerException here; root directories are only compared when
        // the names are equal.
        int compare = this.name.compareTo(o.name);
        if (compare == 0) {
            compare = this.rootDir.compareTo(o.rootDir);
        }
        return compare;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Volume[");
        buffer.append("name=").append(name);
        buffer.append(", rootDir=").append(rootDir);
        buffer.append("]");
        return buffer.toString();
    }

}
