package com.renrilin.os.metadata;

import com.renrilin.os.file.FileStat;

import java.io.File;

/**
 * Defaults for systems that back up every kind of file, exclude nothing, store no streams beside
 * files and create no links or special files on restore.
 */
public abstract class AMetadataHandler implements IMetadataHandler {

    @Override
    public boolean isSupported(FileStat fileStat) {
        return true;
    }

    @Override
    public boolean isExcluded(FileStat fileStat) {
        return false;
    }

    @Override
    public ResourceFile[] getResourceFiles(File file) {
        return null;
    }

    @Override
    public boolean createHardlink(MetadataItem item, File sourceFile) {
        return false;
    }

    @Override
    public boolean createDevice(MetadataItem item) {
        return false;
    }

    @Override
    public boolean createFIFO(MetadataItem item) {
        return false;
    }
}
