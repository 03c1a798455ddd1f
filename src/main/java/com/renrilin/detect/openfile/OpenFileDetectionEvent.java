/*
 * Detection event for a file opened by a named process and user, adding those two fields to the
 * shared DetectionEvent. The nested Builder can be seeded from an OpenFile, which supplies the
 * timestamp, process and user. Its build() forces the event type to FILE_OPENED, constructs the
 * event and runs validate() before returning it. newEvent reuses this event's process and user for
 * a fresh event over a different file list.
 */
package com.renrilin.detect.openfile;

import com.renrilin.detect.DetectionEvent;
import com.renrilin.detect.DetectionEventType;
import com.renrilin.detect.DetectionFile;
import com.renrilin.detect.FileEventType;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

public class OpenFileDetectionEvent extends DetectionEvent {
    /**
     * Gson skips these fields when its configured version is below 1.0, and includes them when no
     * version is set.
     */
    @Since(1.0)
    private final String processName;
    @Since(1.0)
    private final String username;

    private OpenFileDetectionEvent(Builder builder) {
        super(builder);
        this.processName = builder.processName;
        this.username = builder.username;
    }

    /**
     * super.populate fills the builder with the given files, and this event's process and user are
     * copied on top. The result goes through the same build() path, so it is forced to FILE_OPENED
     * and validated like any other event.
     */
    @Override
    public DetectionEvent newEvent(List<DetectionFile> files) {
        Builder builder = new Builder();
        super.populate(builder, files);
        builder.processName(getProcessName());
        builder.username(getUsername());
        return builder.build();
    }

    public String getProcessName() {
        return processName;
    }

    public String getUsername() {
        return username;
    }

    public static class Builder extends DetectionEvent.Builder<Builder, OpenFileDetectionEvent> {
        private String processName;
        private String username;

        public Builder() {}

        /**
         * Only the timestamp, process and user come from the OpenFile; files and the other base
         * fields are left to the remaining setters.
         */
        public Builder(OpenFile openFile) {
            this.timestamp(openFile.getTimestamp());
            this.processName = openFile.getProcessName();
            this.username = openFile.getUsername();
        }

        public Builder processName(String processName) {
            this.processName = processName;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        @Override
        protected Builder getThis() {
            return this;
        }

        @Override
        public OpenFileDetectionEvent build() {
            // Set here so every built event is FILE_OPENED whatever eventType a caller chose
            // earlier; validateSubclass rejects any other type.
            this.eventType(DetectionEventType.FILE_OPENED);
            OpenFileDetectionEvent event = new OpenFileDetectionEvent(this);
            // Validation runs on the constructed event, so invalid builder contents surface as an
            // exception from build() instead of a returned event.
            event.validate();
            return event;
        }
    }

    /**
     * A null file list is accepted. A non-null list must be non-empty and hold only OPEN files,
     * and each of those files is validated in turn.
     */
    @Override
    public void validateSubclass() {
        Preconditions.checkArgument(getEventType() == DetectionEventType.FILE_OPENED);
        Preconditions.checkArgument(processName != null, "missing processName");
        Preconditions.checkArgument(username != null, "missing username");
        if (getFiles() != null) {
            Preconditions.checkArgument(getNumFiles() > 0, "files is empty");
            for (DetectionFile file : getFiles()) {
                Preconditions.checkArgument(file.getFileEventType() == FileEventType.OPEN);
                file.validate();
            }
        }
    }

    /**
     * Extends the base hash with the process and user, each adding 0 when null, so that it stays
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((processName == null) ? 0 : processName.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    /**
     * Requires base equality and the exact same runtime class, then compares the process and user
     * null-safely.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        OpenFileDetectionEvent other = (OpenFileDetectionEvent) obj;
        if (processName == null) {
            if (other.processName != null)
                return false;
        } else if (!processName.equals(other.processName))
            return false;
        if (username == null) {
            if (other.username != null)
                return false;
        } else if (!username.equals(other.username))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "OpenFileDetectionEvent [processName=" + processName + ", username=" + username + ", "
            + super.toString() + "]";
    }

}
