/*
 * Detection event for a restore of files, adding a required restore id to the base event.
 * Builder.build forces the RESTORE_FILE event type, constructs the event and calls validate, whose
 * checks specific to this type live in validateSubclass. newEvent makes a copy for a different
 * file list that keeps the same restore id.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

public class RestoreFileDetectionEvent extends DetectionEvent {

    /**
     * Gson's Since annotation leaves this field out when Gson is set to a version below 1.0.
     */
    @Since(1.0)
    private final Long restoreId;

    private RestoreFileDetectionEvent(RestoreFileDetectionEvent.Builder builder) {
        super(builder);
        this.restoreId = builder.restoreId;
    }

    /**
     * super.populate fills the new builder from this event and the given files; the restore id is
     * then copied so the new event refers to the same restore.
     */
    @Override
    public DetectionEvent newEvent(List<DetectionFile> files) {
        RestoreFileDetectionEvent.Builder builder = new Builder();
        super.populate(builder, files);
        builder.restoreId(this.getRestoreId());

        return builder.build();
    }

    /**
     * Unboxes the field; instances returned by build always hold a non-null restore id, because
     * validation rejects null.
     */
    public long getRestoreId() {
        return restoreId;
    }

    public static class Builder
        extends DetectionEvent.Builder<RestoreFileDetectionEvent.Builder, RestoreFileDetectionEvent> {
        private Long restoreId;

        /**
         * Takes a primitive, so null cannot be set here; the field stays null only if this is
         * never called, which validation then rejects.
         */
        public RestoreFileDetectionEvent.Builder restoreId(long restoreId) {
            this.restoreId = restoreId;
            return this;
        }

        @Override
        protected RestoreFileDetectionEvent.Builder getThis() {
            return this;
        }

        @Override
        public RestoreFileDetectionEvent build() {
            // Overrides any event type set earlier on the builder.
            eventType(DetectionEventType.RESTORE_FILE);
            RestoreFileDetectionEvent event = new RestoreFileDetectionEvent(this);
            event.validate();
            return event;
        }
    }

    @Override
    protected void validateSubclass() {
        Preconditions.checkArgument(getEventType() == DetectionEventType.RESTORE_FILE);
        Preconditions.checkArgument(restoreId != null, "restoreID is null");

        // A null file list is allowed, but a non-null one must be non-empty, and every file must
        // be a RESTORE file that passes its own validate.
        if (getFiles() != null) {
            Preconditions.checkArgument(getNumFiles() > 0, "files is empty");
            for (DetectionFile file : getFiles()) {
                Preconditions.checkArgument(file.getFileEventType() == FileEventType.RESTORE);
                file.validate();
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((restoreId == null) ? 0 : restoreId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // The exact class check keeps this event unequal to other DetectionEvent types that share
        // the same base fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        RestoreFileDetectionEvent other = (RestoreFileDetectionEvent) obj;
        if (restoreId == null) {
            if (other.restoreId != null) {
                return false;
            }
        } else if (!restoreId.equals(other.restoreId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "RestoreFileDetectionEvent [restoreId=" + restoreId + ", " + super.toString() + "]";
    }

}
