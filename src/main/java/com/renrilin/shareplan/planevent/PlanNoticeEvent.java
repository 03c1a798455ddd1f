/*
 * Holds a notice event as a key and a data string on top of the base plan event fields. It is
 * created only through the nested Builder, whose build() runs validate(), rejecting a null key or
 * data, and then the private constructor copies both values into final fields.
 */
package com.renrilin.shareplan.planevent;

import com.renrilin.core.BuilderException;

/**
 * Represents a notice event.
 */
public class PlanNoticeEvent extends PlanEvent implements IPlanNoticeEvent {

    // ----------------------------------------------------------------------------------------------------
    // member fields
    // ----------------------------------------------------------------------------------------------------

    private final String key;
    /**
     * Both strings are final and have no setters, so a built notice never changes.
     */
    private final String data;

    // ----------------------------------------------------------------------------------------------------
    // constructors
    // ----------------------------------------------------------------------------------------------------

    private PlanNoticeEvent(PlanNoticeEvent.Builder builder) throws BuilderException {
        // The base constructor reads the shared event fields from the same builder.
        super(builder);
        this.key = builder.key;
        this.data = builder.data;
    }

    // ----------------------------------------------------------------------------------------------------
    // IPlanNoticeEvent implementation
    // ----------------------------------------------------------------------------------------------------

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public String getData() {
        return this.data;
    }

    // ----------------------------------------------------------------------------------------------------
    // standard overrides
    // ----------------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        // Includes the base class's toString output nested inside this one.
        return "PlanNoticeEvent [key=" + key + ", data=" + data + ", toString()=" + super.toString() + "]";
    }

    // ----------------------------------------------------------------------------------------------------
    // Builder implementation
    // ----------------------------------------------------------------------------------------------------

    public static class Builder extends PlanEvent.Builder<Builder, IPlanNoticeEvent> {
        private String key;
        private String data;

        /**
         * Each setter returns the builder, so calls chain; a later call overwrites an earlier
         * value.
         */
        public Builder key(String key) {
            this.key = key;
            return getThis();
        }

        public Builder data(String data) {
            this.data = data;
            return getThis();
        }

        // ----------------------------------------------------------------------------------------------------
        // Builder overrides
        // ----------------------------------------------------------------------------------------------------

        @Override
        protected void validate() throws BuilderException {
            // Base-class checks run first; an empty string passes, since only null is rejected.
            super.validate();
            if (key == null) {
                throw new BuilderException("PlanNotice key is required");
            }
            if (data == null) {
                throw new BuilderException("PlanNotice data is required");
            }
        }

        @Override
        public IPlanNoticeEvent build() throws BuilderException {
            // Construction follows validation because the constructor itself checks nothing.
            validate();
            return new PlanNoticeEvent(this);
        }

        @Override
        protected Builder getThis() {
            // Returning this as the subtype keeps inherited setters chainable with key and data.
            return this;
        }

    }

}
