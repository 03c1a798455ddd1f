/*
 * Immutable record of one file opening, holding the path, process name, user and timestamp, and it
 * can only be created through the nested Builder. The Builder collects values with chained
 * setters. build() rejects any field that was never set, so every OpenFile holds four non-null
 * values.
 */
package com.renrilin.detect.openfile;

import com.google.common.base.Preconditions;

public class OpenFile {

    private final String filePath;
    private final String processName;
    private final String username;
    private final long timestamp;

    /**
     * Copies fields straight from the builder; only build() calls this, and only after its checks
     * pass.
     */
    private OpenFile(Builder builder) {
        this.filePath = builder.filePath;
        this.processName = builder.processName;
        this.username = builder.username;
        this.timestamp = builder.timestamp;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getProcessName() {
        return processName;
    }

    public String getUsername() {
        return username;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public static class Builder {
        private String filePath;
        private String processName;
        private String username;
        /**
         * Boxed so that an unset timestamp stays null and build() can tell it apart from a real
         * value of zero.
         */
        private Long timestamp;

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder processName(String processName) {
            this.processName = processName;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        /**
         * Accepts null, which leaves the timestamp unset as far as build() is concerned.
         */
        public Builder timestamp(Long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public OpenFile build() throws IllegalArgumentException {
            Preconditions.checkArgument(filePath != null, "missing filePath");
            Preconditions.checkArgument(processName != null, "missing processName");
            Preconditions.checkArgument(username != null, "missing username");
            // Checked before the private constructor unboxes it into the primitive field, so a
            // missing timestamp raises IllegalArgumentException rather than NullPointerException.
            Preconditions.checkArgument(timestamp != null, "missing timestamp");

            return new OpenFile(this);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("OpenFile [filePath=").append(filePath).append(", processName=").append(processName)
            .append(", username=").append(username).append(", timestamp=").append(timestamp).append("]");
        return builder.toString();
    }

}
