/*
 * Holds Windows file metadata as one long of file attribute flags, and reports a fixed metadata id
 * and the Windows OS code through the AMetadata overrides.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.os.metadata.AMetadata;
import com.renrilin.utils.Os;

public class WindowsMetadataV1 extends AMetadata {

    private static final long serialVersionUID = 6736964557660931407L;

    /**
     * Stored and returned as given; no bit is checked or interpreted here.
     */
    private long fileAttributeFlags;

    @Override
    public short getMetadataId() {
        return -15025;
    }

    @Override
    public Os getOsCode() {
        return Os.Windows;
    }

    public long getFileAttributeFlags() {
        return fileAttributeFlags;
    }

    public void setFileAttributeFlags(long fileAttributeFlags) {
        this.fileAttributeFlags = fileAttributeFlags;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("WindowsMetadataV1[");
        b.append("fileAttributeFlags = ").append(fileAttributeFlags);
        b.append("]");
        return b.toString();
    }

}
