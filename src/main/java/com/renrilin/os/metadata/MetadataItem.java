package com.renrilin.os.metadata;

import java.io.File;

/**
 * Metadata to apply to one restored file. It starts neither applied nor deferred; the handler
 * marks it.
 */
public class MetadataItem {

    private final File outputFile;
    private final byte fileType;
    private final long lastModified;
    private final AMetadata metadata;
    private final boolean originalLocation;
    private boolean applied;
    private boolean deferred;

    public MetadataItem(File outputFile, byte fileType, long lastModified, AMetadata metadata, boolean originalLocation) {
        this.outputFile = outputFile;
        this.fileType = fileType;
        this.lastModified = lastModified;
        this.metadata = metadata;
        this.originalLocation = originalLocation;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public byte getFileType() {
        return fileType;
    }

    public long getLastModified() {
        return lastModified;
    }

    public AMetadata getMetadata() {
        return metadata;
    }

    public boolean isOriginalLocation() {
        return originalLocation;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    @Override
    public String toString() {
        return "MetadataItem [outputFile=" + outputFile + ", fileType=" + fileType + ", lastModified=" + lastModified
                + ", metadata=" + metadata + ", originalLocation=" + originalLocation + ", applied=" + applied
                + ", deferred=" + deferred + "]";
    }
}
