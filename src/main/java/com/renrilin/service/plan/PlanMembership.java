/*
 * Immutable record of whether a plan exists and is active and whether the user and device belong
 * to it, created through the nested Builder.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.PlanUid;

/**
 * Immutable Class that defines membership status for a specific plan
 */
public class PlanMembership {
    /**
     * Fields are public and final and are read directly; there are no getters.
     */
    public final PlanUid planUid;
    public final boolean exists;
    public final boolean isActive;
    public final boolean isUserMember;
    public final boolean isDeviceMember;

    private PlanMembership(PlanUid planUid, boolean exists, boolean isActive, boolean isUserMember, boolean isDeviceMember) {
        this.planUid = planUid;
        this.exists = exists;
        this.isActive = isActive;
        this.isUserMember = isUserMember;
        this.isDeviceMember = isDeviceMember;
    }

    /**
     * Each flag defaults to false and planUid to null, and build copies whatever was set without
     * checking it. An untouched builder therefore yields a record with a null uid, marked as not
     * existing, inactive and with no members.
     */
    public static class Builder {
        private PlanUid planUid;
        private boolean exists;
        private boolean isActive;
        private boolean isUserMember;
        private boolean isDeviceMember;

        public Builder() {
        }

        public Builder planUid(PlanUid planUid) {
            this.planUid = planUid;
            return this;
        }

        public Builder exists(boolean exists) {
            this.exists = exists;
            return this;
        }

        public Builder active(boolean active) {
            this.isActive = active;
            return this;
        }

        public Builder userIsMember(boolean isMember) {
            this.isUserMember = isMember;
            return this;
        }

        public Builder deviceIsMember(boolean isMember) {
            this.isDeviceMember = isMember;
            return this;
        }

        public PlanMembership build() {
            return new PlanMembership(planUid, exists, isActive, isUserMember, isDeviceMember);
        }
    }
}
