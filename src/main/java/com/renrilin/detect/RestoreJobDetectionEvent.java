/*
 * Detection event describing a restore job at one of three statuses, carrying ids, guids, dates
 * and counts. The constructor stores the builder's values but normalizes them by status. STARTED
 * stores zero for the completion date and for all counts, whatever the builder held; CANCELED
 * stores zero for the completion date but keeps the counts; COMPLETED keeps everything.
 * Builder.build forces the RESTORE_JOB event type, constructs the event and calls validate, and
 * validateSubclass then requires the fields each status needs. newEvent is not supported, and
 * equals and hashCode cover every field of this class on top of the base event's equality.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

public class RestoreJobDetectionEvent extends DetectionEvent {
    /**
     * The status decides which fields the constructor copies from the builder and which ones
     * validation requires.
     */
    public enum Status {
        CANCELED,
        COMPLETED,
        STARTED
    }

    /**
     * As with every field here, the Since annotation makes Gson skip it when Gson is set to a
     * version below 1.0; required for every status.
     */
    @Since(1.0)
    private final Long restoreId;
    /**
     * Required for every status; only null is checked, so any string, including an empty one,
     * passes.
     */
    @Since(1.0)
    private final String restoreType;
    @Since(1.0)
    private final Status status;
    /**
     * Required for every status and unboxed by getRequestingUserId.
     */
    @Since(1.0)
    private final Integer requestingUserId;
    /**
     * Required for every status; only null is checked, so any long value is accepted.
     */
    @Since(1.0)
    private final Long sourceGuid;
    /**
     * Same rule as sourceGuid: copied for every status and only checked for null.
     */
    @Since(1.0)
    private final Long targetGuid;
    @Since(1.0)
    private final Long nodeGuid;
    /**
     * For COMPLETED, holds the builder value, which must be non-null and at least 0. CANCELED and
     * STARTED events store 0L, so a builder with status CANCELED and completedDate 500 yields 0.
     */
    @Since(1.0)
    private final Long completedDate;
    /**
     * Copied for every status; it must be non-null and at least 0.
     */
    @Since(1.0)
    private final Long startDate;
    /**
     * A STARTED event stores 0L. COMPLETED and CANCELED events copy the builder value, which must
     * be non-null and at least 0.
     */
    @Since(1.0)
    private final Long totalBytes;
    /**
     * This field and problemCount follow the same rule as totalBytes, with an int zero for
     * STARTED.
     */
    @Since(1.0)
    private final Integer totalFiles;
    @Since(1.0)
    private final Integer problemCount;
    /**
     * Zeroed for STARTED; for COMPLETED and CANCELED it is copied and only checked for null.
     */
    @Since(1.0)
    private final Integer failedChecksumCount;

    /**
     * The constructor runs before validation, so the switch below sees the raw builder status; a
     * null status throws NullPointerException here, before the "status is undefined" check is
     * reached.
     */
    private RestoreJobDetectionEvent(RestoreJobDetectionEvent.Builder builder) {
        super(builder);

        this.restoreId = builder.restoreId;
        this.restoreType = builder.restoreType;
        this.requestingUserId = builder.requestingUserId;
        this.sourceGuid = builder.sourceGuid;
        this.targetGuid = builder.targetGuid;
        this.nodeGuid = builder.nodeGuid;
        this.status = builder.status;
        this.startDate = builder.startDate;

        // Example: a builder with status STARTED and totalBytes 1024 yields an event whose
        // totalBytes is 0, so counts given for a started job are discarded.
        switch (status) {
            case STARTED:
                this.completedDate = 0L;
                this.totalBytes = 0L;
                this.totalFiles = 0;
                this.problemCount = 0;
                this.failedChecksumCount = 0;
                break;
            case COMPLETED:
            case CANCELED:
                // COMPLETED and CANCELED share this branch; only COMPLETED keeps the builder's
                // completion date.
                if (this.status == Status.COMPLETED) {
                    this.completedDate = builder.completedDate;
                } else {
                    this.completedDate = 0L;
                }
                this.totalBytes = builder.totalBytes;
                this.totalFiles = builder.totalFiles;
                this.problemCount = builder.problemCount;
                this.failedChecksumCount = builder.failedChecksumCount;
                break;
            // Reached only by an enum constant not listed above; validateSubclass has the same
            // branch.
            default:
                throw new IllegalArgumentException(String.format("Unexpected status (%s)", status));
        }
    }

    /**
     * Always throws, so this event type cannot be copied with a different file list.
     */
    @Override
    public DetectionEvent newEvent(List<DetectionFile> files) {
        throw new UnsupportedOperationException();
    }

    /**
     * The getters unbox their fields. These stay non-null on instances returned by build, because
     * validation requires the fields copied for every status and the constructor fills zeros where
     * a status leaves a field unused.
     */
    public final long getRestoreId() {
        return restoreId;
    }

    public final String getRestoreType() {
        return restoreType;
    }

    public final Status getStatus() {
        return status;
    }

    public final int getRequestingUserId() {
        return requestingUserId;
    }

    public final long getSourceGuid() {
        return sourceGuid;
    }

    public final long getTargetGuid() {
        return targetGuid;
    }

    public final long getNodeGuid() {
        return nodeGuid;
    }

    public final long getCompletedDate() {
        return completedDate;
    }

    public final long getStartDate() {
        return startDate;
    }

    /**
     * Overrides the base event's byte total; a STARTED event reports 0.
     */
    @Override
    public final long getTotalBytes() {
        return totalBytes;
    }

    public final int getTotalFiles() {
        return totalFiles;
    }

    public final int getProblemCount() {
        return problemCount;
    }

    public final int getFailedChecksumCount() {
        return failedChecksumCount;
    }

    /**
     * The setters take boxed values, so null can be passed; nothing is checked until build.
     */
    public static class Builder extends
        DetectionEvent.Builder<RestoreJobDetectionEvent.Builder, RestoreJobDetectionEvent> {
        private Long restoreId;
        private String restoreType;
        private Long sourceGuid;
        private Long targetGuid;
        private Long nodeGuid;
        private Integer requestingUserId;
        private Long completedDate;
        private Long startDate;
        private Status status;
        private Long totalBytes;
        private Integer totalFiles;
        private Integer problemCount;
        private Integer failedChecksumCount;

        public RestoreJobDetectionEvent.Builder restoreId(Long restoreId) {
            this.restoreId = restoreId;
            return this;
        }

        public RestoreJobDetectionEvent.Builder restoreType(String restoreType) {
            this.restoreType = restoreType;
            return this;
        }

        public RestoreJobDetectionEvent.Builder sourceGuid(Long sourceGuid) {
            this.sourceGuid = sourceGuid;
            return this;
        }

        public RestoreJobDetectionEvent.Builder targetGuid(Long targetGuid) {
            this.targetGuid = targetGuid;
            return this;
        }

        public RestoreJobDetectionEvent.Builder nodeGuid(Long nodeGuid) {
            this.nodeGuid = nodeGuid;
            return this;
        }

        public RestoreJobDetectionEvent.Builder requestingUserId(Integer requestingUserId) {
            this.requestingUserId = requestingUserId;
            return this;
        }

        public RestoreJobDetectionEvent.Builder status(Status status) {
            this.status = status;
            return this;
        }

        public RestoreJobDetectionEvent.Builder completedDate(Long completedDate) {
            this.completedDate = completedDate;
            return this;
        }

        public RestoreJobDetectionEvent.Builder startDate(Long startDate) {
            this.startDate = startDate;
            return this;
        }

        public RestoreJobDetectionEvent.Builder totalBytes(Long totalBytes) {
            this.totalBytes = totalBytes;
            return this;
        }

        public RestoreJobDetectionEvent.Builder totalFiles(Integer totalFiles) {
            this.totalFiles = totalFiles;
            return this;
        }

        public RestoreJobDetectionEvent.Builder problemCount(Integer problemCount) {
            this.problemCount = problemCount;
            return this;
        }

        public RestoreJobDetectionEvent.Builder failedChecksumCount(Integer failedChecksumCount) {
            this.failedChecksumCount = failedChecksumCount;
            return this;
        }

        @Override
        protected RestoreJobDetectionEvent.Builder getThis() {
            return this;
        }

        /**
         * Overrides any event type set earlier, then validates; an IllegalArgumentException from
         * validation propagates, so no event is returned.
         */
        @Override
        public RestoreJobDetectionEvent build() {
            eventType(DetectionEventType.RESTORE_JOB);
            RestoreJobDetectionEvent event = new RestoreJobDetectionEvent(this);
            event.validate();
            return event;
        }
    }

    @Override
    protected void validateSubclass() {
        Preconditions.checkArgument(restoreId != null, "restoreId is undefined");
        Preconditions.checkArgument(restoreType != null, "restoreType is undefined");
        Preconditions.checkArgument(requestingUserId != null, "requestingUserId is undefined");
        Preconditions.checkArgument(sourceGuid != null, "sourceGuid is undefined");
        Preconditions.checkArgument(targetGuid != null, "targetGuid is undefined");
        Preconditions.checkArgument(nodeGuid != null, "nodeGuid is undefined");
        Preconditions.checkArgument(status != null, "status is undefined");
        Preconditions.checkArgument(startDate != null, "startDate is undefined");
        Preconditions.checkArgument(startDate >= 0L, "startDate < 0");
        Preconditions.checkArgument(getEventType() == DetectionEventType.RESTORE_JOB);

        switch (status) {
            // STARTED needs no further checks, because the constructor already stored zeros in the
            // fields that depend on status.
            case STARTED:
                break;
            // No break: COMPLETED falls through into the CANCELED checks, so a completed job must
            // pass both the date checks and the count checks.
            case COMPLETED:
                Preconditions.checkArgument(completedDate != null, "completedDate is undefined");
                Preconditions.checkArgument(completedDate >= 0L, "completedDate < 0");
            // For CANCELED the constructor has already set completedDate to 0L, so only the counts
            // are checked.
            case CANCELED:
                Preconditions.checkArgument(totalBytes != null, "totalBytes is undefined");
                Preconditions.checkArgument(totalBytes >= 0L, "totalBytes < 0");
                Preconditions.checkArgument(totalFiles != null, "totalFiles is undefined");
                Preconditions.checkArgument(totalFiles >= 0, "totalFiles < 0");
                Preconditions.checkArgument(problemCount != null, "problemCount is undefined");
                Preconditions.checkArgument(problemCount >= 0, "problemCount < 0");
                Preconditions.checkArgument(failedChecksumCount != null, "failedChecksumCount is undefined");
                break;
            default:
                throw new IllegalArgumentException(String.format("Unexpected status (%s)", status));
        }
    }

    /**
     * Null fields add 0, and the fields match those compared in equals, so equal events hash
     * alike. The status term uses the enum's identity hash, so values can differ between JVM runs.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((restoreType == null) ? 0 : restoreType.hashCode());
        result = prime * result + ((completedDate == null) ? 0 : completedDate.hashCode());
        result = prime * result + ((failedChecksumCount == null) ? 0 : failedChecksumCount.hashCode());
        result = prime * result + ((restoreId == null) ? 0 : restoreId.hashCode());
        result = prime * result + ((nodeGuid == null) ? 0 : nodeGuid.hashCode());
        result = prime * result + ((problemCount == null) ? 0 : problemCount.hashCode());
        result = prime * result + ((requestingUserId == null) ? 0 : requestingUserId.hashCode());
        result = prime * result + ((sourceGuid == null) ? 0 : sourceGuid.hashCode());
        result = prime * result + ((startDate == null) ? 0 : startDate.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        result = prime * result + ((targetGuid == null) ? 0 : targetGuid.hashCode());
        result = prime * result + ((totalBytes == null) ? 0 : totalBytes.hashCode());
        result = prime * result + ((totalFiles == null) ? 0 : totalFiles.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The base fields must match first; getClass then rules out other event types.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RestoreJobDetectionEvent other = (RestoreJobDetectionEvent) obj;
        if (restoreType == null) {
            if (other.restoreType != null) {
                return false;
            }
        } else if (!restoreType.equals(other.restoreType)) {
            return false;
        }
        if (completedDate == null) {
            if (other.completedDate != null) {
                return false;
            }
        } else if (!completedDate.equals(other.completedDate)) {
            return false;
        }
        if (failedChecksumCount == null) {
            if (other.failedChecksumCount != null) {
                return false;
            }
        } else if (!failedChecksumCount.equals(other.failedChecksumCount)) {
            return false;
        }
        if (restoreId == null) {
            if (other.restoreId != null) {
                return false;
            }
        } else if (!restoreId.equals(other.restoreId)) {
            return false;
        }
        if (nodeGuid == null) {
            if (other.nodeGuid != null) {
                return false;
            }
        } else if (!nodeGuid.equals(other.nodeGuid)) {
            return false;
        }
        if (problemCount == null) {
            if (other.problemCount != null) {
                return false;
            }
        } else if (!problemCount.equals(other.problemCount)) {
            return false;
        }
        if (requestingUserId == null) {
            if (other.requestingUserId != null) {
                return false;
            }
        } else if (!requestingUserId.equals(other.requestingUserId)) {
            return false;
        }
        if (sourceGuid == null) {
            if (other.sourceGuid != null) {
                return false;
            }
        } else if (!sourceGuid.equals(other.sourceGuid)) {
            return false;
        }
        if (startDate == null) {
            if (other.startDate != null) {
                return false;
            }
        } else if (!startDate.equals(other.startDate)) {
            return false;
        }
        // Enum constants are singletons, so != is enough here and also handles null on either
        // side.
        if (status != other.status) {
            return false;
        }
        if (targetGuid == null) {
            if (other.targetGuid != null) {
                return false;
            }
        } else if (!targetGuid.equals(other.targetGuid)) {
            return false;
        }
        if (totalBytes == null) {
            if (other.totalBytes != null) {
                return false;
            }
        } else if (!totalBytes.equals(other.totalBytes)) {
            return false;
        }
        if (totalFiles == null) {
            if (other.totalFiles != null) {
                return false;
            }
        } else if (!totalFiles.equals(other.totalFiles)) {
            return false;
        }
        return true;
    }

    /**
     * Prints only the fields declared in this class; the base event's fields are not included.
     */
    @Override
    public String toString() {
        return "RestoreJobDetectionEvent [restoreId=" + restoreId + ", restoreType=" + restoreType + ", status="
            + status
            + ", requestingUserId=" + requestingUserId + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid
            + ", nodeGuid=" + nodeGuid + ", completedDate=" + completedDate + ", startDate=" + startDate
            + ", totalBytes=" + totalBytes + ", totalFiles=" + totalFiles + ", problemCount=" + problemCount
            + ", failedChecksumCount=" + failedChecksumCount + "]";
    }

}
