/*
 * Holds a plan event about a file: its id, encrypted path, type, size, modification time and
 * version, plus the retry and fulfillment state the pending-fulfillment interfaces read. Instances
 * are created only through the nested Builder, whose build() runs validate() and then the private
 * constructor, which copies every builder field. The identity fields and retry counters are final,
 * while size, modification time, version, fulfilled time and unfulfillable reason can be changed
 * afterwards through setters.
 */
package com.renrilin.shareplan.planevent;

import com.renrilin.core.BuilderException;
import com.renrilin.io.path.FileId;
import com.renrilin.shareplan.planevent.coordination.fulfillment.IPendingPlanFulfillableEvent;
import com.renrilin.transport.FileType;
import com.renrilin.utils.ByteArray;

import java.util.Date;

/**
 * Represents an event of any kind involving a file.
 */
public class PlanFileEvent extends PlanEvent implements IPendingPlanFulfillableEvent, IPlanFileEvent {

    // ----------------------------------------------------------------------------------------------------
    // member fields
    // ----------------------------------------------------------------------------------------------------
    private final FileId fileId;
    /**
     * Kept as the array the builder received; no copy is made here, and getEncryptedPath hands out
     * the same reference.
     */
    private final byte[] encryptedPath;
    private final FileType fileType;
    private final boolean metadataAvailable;
    /**
     * Retry state is fixed at build time; nothing in this class updates it after a failed attempt.
     */
    private final Date lastAttemptTs;
    private final int numAttempts;
    private final long retryDelay;

    /**
     * These three are mutable through the IPlanFileEvent setters, so an event can be refreshed in
     * place.
     */
    private long numBytes;
    private Date lastModTs;
    private int version;

    /**
     * Both start from the builder values, which default to null, and change only through their
     * setters.
     */
    private Date fulfilledTs; // set in memory only
    private UnfulfillableReason unfulfillableReason; // set in memory only

    // ----------------------------------------------------------------------------------------------------
    // constructors
    // ----------------------------------------------------------------------------------------------------

    private PlanFileEvent(PlanFileEvent.Builder builder) throws BuilderException {
        // The base constructor takes the shared event fields from the same builder before the file
        // fields are copied.
        super(builder);
        this.fileId = builder.fileId;
        this.encryptedPath = builder.encryptedPath;
        this.fileType = builder.fileType;
        this.numBytes = builder.numBytes;
        this.lastModTs = builder.lastModTs;
        this.version = builder.version;
        this.metadataAvailable = builder.metadataAvailable;

        this.fulfilledTs = builder.fulfilledTs;
        this.lastAttemptTs = builder.lastAttemptTs;
        this.numAttempts = builder.numAttempts;
        this.retryDelay = builder.retryDelay;
        this.unfulfillableReason = builder.unfulfillableReason;
    }

    // ----------------------------------------------------------------------------------------------------
    // IPendingPlanFulfillableEvent implementation
    // ----------------------------------------------------------------------------------------------------
    @Override
    public Date getFirstAttemptTs() {
        // Always returns null; this class stores no first-attempt time, only the last attempt time
        // and attempt count.
        return null;
    }

    // ----------------------------------------------------------------------------------------------------
    // IPlanFileEvent implementation
    // ----------------------------------------------------------------------------------------------------

    @Override
    public FileId getFileId() {
        return fileId;
    }

    @Override
    public String getPath() {
        // Only the encrypted bytes are held, so callers must use getEncryptedPath; this call
        // always throws.
        throw new UnsupportedOperationException("The path is encrypted!");
    }

    @Override
    public byte[] getEncryptedPath() {
        return encryptedPath;
    }

    @Override
    public FileType getFileType() {
        return fileType;
    }

    @Override
    public long getNumBytes() {
        return numBytes;
    }

    @Override
    public void setNumBytes(long numBytes) {
        this.numBytes = numBytes;
    }

    @Override
    public Date getLastModTs() {
        return lastModTs;
    }

    @Override
    public void setLastModTs(Date timestamp) {
        this.lastModTs = timestamp;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public boolean isMetadataAvailable() {
        return metadataAvailable;
    }

    @Override
    public ByteArray getItemId() {
        // The file id doubles as the item id for fulfillment, which relies on FileId being a
        // ByteArray.
        return this.getFileId();
    }

    @Override
    public Date getFulfilledTs() {
        return this.fulfilledTs;
    }

    @Override
    public void setFulfilledTs(Date fulfilledTs) {
        this.fulfilledTs = fulfilledTs;
    }

    @Override
    public Date getLastAttemptTs() {
        return lastAttemptTs;
    }

    @Override
    public int getNumAttempts() {
        return numAttempts;
    }

    @Override
    public long getRetryDelayMillis() {
        return retryDelay;
    }

    @Override
    public long getItemSizeInBytes() {
        // Reports numBytes, so setNumBytes also changes the size seen by fulfillment.
        return this.numBytes;
    }

    @Override
    public UnfulfillableReason getUnfulfillableReason() {
        return this.unfulfillableReason;
    }

    @Override
    public void setUnfulfillableReason(UnfulfillableReason reason) {
        this.unfulfillableReason = reason;
    }

    // ----------------------------------------------------------------------------------------------------
    // standard overrides
    // ----------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        // Prints only the encrypted path length, not its bytes, and adds the unfulfillable reason
        // only when one is set; a null encryptedPath would throw here, which validate rules out
        // for built events.
        return "PlanFileEvent [fileId=" + fileId + ", encryptedPathLength=" + encryptedPath.length + ", fileType=" + fileType + ", numBytes="
            + numBytes + ", getUid()=" + getUid() + ", getPlanUid()=" + getPlanUid() + ", getEventType()=" + getEventType() + ", getDeviceGuid()="
            + getDeviceGuid() + ", getEventTS()=" + getEventTS() + (unfulfillableReason != null ? ", unfulfullableReason=" + unfulfillableReason.name() : "") + "]";
    }

    // ----------------------------------------------------------------------------------------------------
    // Builder implementation
    // ----------------------------------------------------------------------------------------------------

    public static class Builder extends PlanEvent.Builder<Builder, IPlanFileEvent> {
        private FileId fileId;
        private byte[] encryptedPath;
        private FileType fileType;
        private long numBytes;
        private Date lastModTs;
        private int version;
        private boolean metadataAvailable;

        private Date fulfilledTs;
        private Date lastAttemptTs;
        private int numAttempts;
        /**
         * Zero unless retryDelayMillis is called; the other unset fields keep Java defaults (0,
         * false or null).
         */
        private long retryDelay = 0;
        private UnfulfillableReason unfulfillableReason;

        public Builder fileId(FileId fileId) {
            this.fileId = fileId;
            return getThis();
        }

        public Builder encryptedPath(byte[] encryptedPath) {
            this.encryptedPath = encryptedPath;
            return getThis();
        }

        public Builder fileType(FileType fileType) {
            this.fileType = fileType;
            return getThis();
        }

        public Builder numBytes(long numBytes) {
            this.numBytes = numBytes;
            return getThis();
        }

        public Builder lastModTs(Date lastModTs) {
            this.lastModTs = lastModTs;
            return getThis();
        }

        public Builder version(int version) {
            this.version = version;
            return getThis();
        }

        /**
         * Records whether file metadata accompanies the event; the adapter copies it to and from
         * the proto field unchanged.
         */
        public Builder metadataAvailable(boolean hasMetadata) {
            this.metadataAvailable = hasMetadata;
            return getThis();
        }

        public Builder fulfilledTs(Date fulfilledTs) {
            this.fulfilledTs = fulfilledTs;
            return getThis();
        }

        public Builder lastAttemptTs(Date lastAttemptTs) {
            this.lastAttemptTs = lastAttemptTs;
            return getThis();
        }

        public Builder numAttempts(int numAttempts) {
            this.numAttempts = numAttempts;
            return getThis();
        }

        /**
         * Delay in milliseconds, returned as is by getRetryDelayMillis.
         */
        public Builder retryDelayMillis(long delay) {
            this.retryDelay = delay;
            return getThis();
        }

        public Builder unfulfillableReason(UnfulfillableReason reason) {
            this.unfulfillableReason = reason;
            return getThis();
        }
        // ----------------------------------------------------------------------------------------------------
        // Builder overrides
        // ----------------------------------------------------------------------------------------------------

        @Override
        protected void validate() throws BuilderException {
            // Base-class checks run first, so their errors surface before any file-field error.
            super.validate();
            // Only fileId, encryptedPath, fileType and lastModTs are required; size, version, the
            // metadata flag and all retry and fulfillment fields may stay at their defaults.
            if (fileId == null) {
                throw new BuilderException("FileId is required");
            }
            if (encryptedPath == null) {
                throw new BuilderException("Encrypted path is required");
            }
            if (fileType == null) {
                throw new BuilderException("FileType is required");
            }
            if (lastModTs == null) {
                throw new BuilderException("LastModTs is required");
            }
        }

        @Override
        public IPlanFileEvent build() throws BuilderException {
            // The constructor does no checking of its own, so validation must happen here before
            // it is called.
            validate();
            return new PlanFileEvent(this);
        }

        @Override
        protected Builder getThis() {
            // Returning this as the subtype lets the inherited setters in PlanEvent.Builder chain
            // into these file setters.
            return this;
        }
    }
}
