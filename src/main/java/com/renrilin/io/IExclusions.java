package com.renrilin.io;

import java.io.File;

/**
 * Files and folders that a FileWatcher ignores.
 */
public interface IExclusions {

    boolean isExcluded(File file);
}
