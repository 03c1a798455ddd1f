package com.renrilin.io;

import java.io.File;

/**
 * How FileCopier deletes files and folders.
 */
public interface DeleteStrategy {

    /**
     * @return true if the file is gone
     */
    boolean delete(File file);
}
