package com.renrilin.os.metadata;

import com.renrilin.utils.Os;

import java.io.Serializable;

/**
 * Operating system metadata of one file, stored with its version as serialized bytes.
 */
public abstract class AMetadata implements Serializable {

    private static final long serialVersionUID = -2473329580226357407L;

    /**
     * Fixed id of the metadata format; each subclass has its own.
     */
    public abstract short getMetadataId();

    public abstract Os getOsCode();

    /**
     * Inode of the file when its format records one, otherwise 0.
     */
    public long getInode() {
        return 0;
    }

    /**
     * Number of hard links to the file when its format records one, otherwise 0.
     */
    public int getHardLinkCount() {
        return 0;
    }
}
