package com.renrilin.test;

import java.io.File;

/**
 * For the manual mains of the native wrappers: adds the folder of test native libraries to the
 * library search path before the first library is loaded.
 */
public class TestLibPath {

    /**
     * The folder of test native libraries, relative to the working directory.
     */
    private static final String TEST_LIB_DIR = "lib";

    public static void addTestDir() {
        String dir = new File(TEST_LIB_DIR).getAbsolutePath();
        String path = System.getProperty("java.library.path", "");
        if (!path.contains(dir)) {
            System.setProperty("java.library.path", path.isEmpty() ? dir : path + File.pathSeparator + dir);
            System.setProperty("jna.library.path", System.getProperty("java.library.path"));
        }
    }
}
