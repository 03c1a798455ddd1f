package com.renrilin.shareplan.planevent;

import com.renrilin.io.path.FileId;
import com.renrilin.shareplan.IPlanFulfillableEvent;
import com.renrilin.transport.FileType;

import java.util.Date;

/**
 * Methods common to all file related plan events (File included) including item processing.
 * (e.g. file add, file delete, file rename, file move, file modify, etc.)
 * 
 */
public interface IPlanFileEvent extends IPlanFulfillableEvent {

    /**
     * Identifies the file the event is about, independent of its path.
     */
    public FileId getFileId();

    /**
     * Encryption is handled at the proto layer.
     * 
     * @return the path of the file the event is being filtered against
     */
    public String getPath();

    /**
     * Encrypted form of the path; getPath gives the plain path because encryption happens in the
     * proto layer.
     */
    public byte[] getEncryptedPath();

    /**
     * The type of file relative to this event
     */
    public FileType getFileType();

    /**
     * This is the size of the item int he event for use reporting bytesRemaining
     * 
     * @return The size in bytes of this plan event
     */
    public long getNumBytes();

    /**
     * This is the size of the item int he event for use reporting bytesRemaining
     * 
     * @param numBytes
     *            The size in bytes of this plan event
     */
    public void setNumBytes(long numBytes);

    /**
     * @return the lastModTs from the recursive portion of this plan
     */
    public Date getLastModTs();

    /**
     * @param lastModTs
     *            the lastModTs from the recursive portion of this plan
     */
    public void setLastModTs(Date lastModTs);

    /**
     * @return The version of the event interface
     */
    public int getVersion();

    /**
     * @param version
     *            The version of the event interface
     */
    public void setVersion(int version);

    /**
     * This is used to indicate if the metadata is available for the given event. Essentially this states if the metadata ad a given event is in the current DB or last will be
     * in the delta archive. This is typically used during adds, as only during adds can we fail metadata retrieval.
     * 
     * @return True if the metadata exists, false if its stored in an external store.
     */
    public boolean isMetadataAvailable();
}
