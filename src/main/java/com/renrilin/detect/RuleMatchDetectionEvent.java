/*
 * A detection event that records the name of the rule that matched, created through a nested
 * builder that extends the base event builder. build() forces the event type to RULE_MATCH,
 * constructs the event and runs validate() before returning it. newEvent() makes a fresh event
 * from a new file list and carries the rule name over. equals and hashCode add the rule name on
 * top of the parent's fields.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

public class RuleMatchDetectionEvent extends DetectionEvent {

    @Since(1.0)
    private final String ruleName;

    private RuleMatchDetectionEvent(Builder builder) {
        super(builder);
        this.ruleName = builder.ruleName;
    }

    @Override
    public DetectionEvent newEvent(List<DetectionFile> files) {
        // super.populate is handed the new builder and the new file list, and the rule name is
        // copied afterward so the new event passes the null ruleName check.
        Builder builder = new Builder();
        super.populate(builder, files);
        builder.matchingRuleName(getRuleName());
        return builder.build();
    }

    public String getRuleName() {
        return ruleName;
    }

    public static class Builder extends DetectionEvent.Builder<Builder, RuleMatchDetectionEvent> {

        private String ruleName;


        public Builder matchingRuleName(String ruleName) {
            this.ruleName = ruleName;
            return this;
        }


        @Override
        protected Builder getThis() {
            return this;
        }


        @Override
        public RuleMatchDetectionEvent build() {
            // The event type is set here rather than by callers, so the RULE_MATCH check in
            // validateSubclass holds for every event made by this builder.
            eventType(DetectionEventType.RULE_MATCH);
            RuleMatchDetectionEvent event = new RuleMatchDetectionEvent(this);
            event.validate();
            return event;
        }
    }


    @Override
    protected void validateSubclass() throws IllegalArgumentException {
        Preconditions.checkArgument(getEventType() == DetectionEventType.RULE_MATCH);
        Preconditions.checkArgument(ruleName != null, "ruleName is null");
        // A null file list is accepted, but a non-null list must be non-empty and hold only
        // RULE_MATCH files, and each file is validated in turn.
        if (getFiles() != null) {
            Preconditions.checkArgument(getNumFiles() > 0, "files is empty");
            for (DetectionFile file : getFiles()) {
                Preconditions.checkArgument(file.getFileEventType() == FileEventType.RULE_MATCH);
                file.validate();
            }
        }
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // A null name contributes 0, so a parent hash of 7 with a null name gives 31 * 7 = 217.
        result = prime * result + ((ruleName == null) ? 0 : ruleName.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Classes are compared exactly, so a subclass instance never equals a
        // RuleMatchDetectionEvent even when every field matches.
        if (getClass() != obj.getClass())
            return false;
        RuleMatchDetectionEvent other = (RuleMatchDetectionEvent) obj;
        if (ruleName == null) {
            if (other.ruleName != null)
                return false;
        } else if (!ruleName.equals(other.ruleName))
            return false;
        return true;
    }


    @Override
    public String toString() {
        return "RuleMatchDetectionEvent [ruleName=" + ruleName + ", " + super.toString() + "]";
    }
}
