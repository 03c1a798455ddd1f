package com.renrilin.io;

import java.io.File;

/**
 * Tells FileCopier whether a destination has room for a copy.
 */
public interface FileCopierFreeSpaceCalculator {

    boolean isFreeSpace(File destinationFile, long size);
}
