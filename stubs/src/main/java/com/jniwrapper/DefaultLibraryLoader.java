/*
 * Stand-in for JNIWrapper's DefaultLibraryLoader; see Parameter. It keeps the folders to search
 * for native libraries, though none can be loaded here.
 */
package com.jniwrapper;

import java.util.ArrayList;
import java.util.List;

public class DefaultLibraryLoader {

    private static final DefaultLibraryLoader INSTANCE = new DefaultLibraryLoader();

    private final List<String> paths = new ArrayList<String>();

    public static DefaultLibraryLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void addPath(String path) {
        paths.add(path);
    }
}
