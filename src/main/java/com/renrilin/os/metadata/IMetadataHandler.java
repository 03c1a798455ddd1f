package com.renrilin.os.metadata;

import com.renrilin.os.file.FileStat;

import java.io.File;

/**
 * Reads and restores the metadata of files for one operating system.
 */
public interface IMetadataHandler {

    /**
     * @return false for a kind of file this system cannot back up
     */
    boolean isSupported(FileStat fileStat);

    /**
     * @return true when the system marks the file as not to be backed up
     */
    boolean isExcluded(FileStat fileStat);

    /**
     * @return the streams stored beside the file, or null when it has none
     */
    ResourceFile[] getResourceFiles(File file);

    /**
     * @return the metadata of the file, or null when it cannot be read
     */
    AMetadata getMetadata(File file) throws Exception;

    /**
     * Applies the item's metadata to its output file, marking it applied or deferred.
     */
    void applyMetadata(MetadataItem item) throws Exception;

    /**
     * @return true when the output file was created as a hard link to sourceFile
     */
    boolean createHardlink(MetadataItem item, File sourceFile);

    boolean createDevice(MetadataItem item);

    boolean createFIFO(MetadataItem item);
}
