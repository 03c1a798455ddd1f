package com.renrilin.io;

import java.io.File;

/**
 * Reports room for every copy.
 */
public class NullFileCopierFreeSpaceCalculator implements FileCopierFreeSpaceCalculator {

    @Override
    public boolean isFreeSpace(File destinationFile, long size) {
        return true;
    }
}
