package com.renrilin.io;

import java.io.File;

/**
 * Deletes a file, or a folder with all it holds.
 */
public class DefaultDeleteStrategy implements DeleteStrategy {

    @Override
    public boolean delete(File file) {
        return FileUtility.deleteAll(file);
    }
}
