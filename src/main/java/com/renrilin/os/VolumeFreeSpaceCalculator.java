/*
 * Reports whether a destination has room for a copy by comparing the disk's free space with the
 * requested size.
 */
package com.renrilin.os;

import com.renrilin.io.FileCopierFreeSpaceCalculator;

import java.io.File;

public class VolumeFreeSpaceCalculator implements FileCopierFreeSpaceCalculator {

    /**
     * @see com.renrilin.io.FileCopierFreeSpaceCalculator#isFreeSpace(java.io.File, long)
     */
    @Override
    public boolean isFreeSpace(File destinationFile, long size) {
        long freeSpace = DiskSpace.getFreeSpace(destinationFile);
        // Strictly greater, so a size exactly equal to the free space returns false.
        return freeSpace > size;
    }

}
