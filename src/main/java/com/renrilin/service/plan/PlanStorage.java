/*
 * Keeps one plan's storage record at one destination, along with optional archive and location
 * version details. Instances come from newBuilder(), chained setters, then build(), which checks
 * the two key fields before the private constructor copies every builder field. There are no
 * setters, so values fixed at build time stay put, and equality and hashing look only at the two
 * keys.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.io.Serializable;

/**
 * Identity is the plan uid plus destination guid; the version fields do not take part in equals or
 * hashCode.
 */
public class PlanStorage implements Serializable {
    /**
     * Changing this value makes earlier serialized PlanStorage instances fail to deserialize.
     */
    private static final long serialVersionUID = -7782066454823170228L;

    private PlanUid planUid;
    private DestinationGuid destinationGuid;
    /**
     * Version fields are nullable; null means the version was not known.
     */
    private Long archiveVersion;
    /**
     * locationId and locationVersion are set independently; nothing requires a version to come
     * with an id.
     */
    private Integer locationId;
    private Integer locationVersion;

    /**
     * No-argument constructor with no callers here; normal creation goes through Builder, which
     * validates fields.
     */
    private PlanStorage() {
    }

    /**
     * Copies the builder's field references, so calling the builder's setters after build does not
     * change this instance; the key objects themselves are shared.
     */
    private PlanStorage(Builder builder) {
        this.planUid = builder.planUid;
        this.destinationGuid = builder.destinationGuid;
        this.archiveVersion = builder.archiveVersion;
        this.locationId = builder.locationId;
        this.locationVersion = builder.locationVersion;
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

    public DestinationGuid getDestinationGuid() {
        return destinationGuid;
    }

    public Long getArchiveVersion() {
        return archiveVersion;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public Integer getLocationVersion() {
        return locationVersion;
    }

    @Override
    public String toString() {
        return "PlanStorage [planUid=" + planUid + ", destinationGuid="
                + destinationGuid + ", archiveVersion=" + archiveVersion
                + ", locationId=" + locationId + ", locationVersion="
                + locationVersion + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A missing field contributes 0, which matches the null handling in equals, so equal
        // objects always hash alike.
        result = prime * result + ((destinationGuid == null) ? 0 : destinationGuid.hashCode());
        result = prime * result + ((planUid == null) ? 0 : planUid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // PlanStorage, even with the same keys.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PlanStorage other = (PlanStorage) obj;
        // Only the keys are compared, so two records with the same plan uid and destination guid
        // but archive versions 5 and 7 are equal, and a HashSet keeps just the first one added.
        if (destinationGuid == null) {
            if (other.destinationGuid != null) {
                return false;
            }
        } else if (!destinationGuid.equals(other.destinationGuid)) {
            return false;
        }
        if (planUid == null) {
            if (other.planUid != null) {
                return false;
            }
        } else if (!planUid.equals(other.planUid)) {
            return false;
        }
        return true;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private PlanUid planUid;
        private DestinationGuid destinationGuid;
        private Long archiveVersion;
        private Integer locationId;
        private Integer locationVersion;

        private Builder() {
        }

        /**
         * Each setter returns the same builder for chaining; calling a setter twice keeps the
         * later value.
         */
        public Builder planUid(PlanUid planUid) {
            this.planUid = planUid;
            return this;
        }

        public Builder destinationGuid(DestinationGuid destinationGuid) {
            this.destinationGuid = destinationGuid;
            return this;
        }

        public Builder archiveVersion(Long archiveVersion) {
            this.archiveVersion = archiveVersion;
            return this;
        }

        public Builder locationId(Integer locationId) {
            this.locationId = locationId;
            return this;
        }

        public Builder locationVersion(Integer locationVersion) {
            this.locationVersion = locationVersion;
            return this;
        }

        /**
         * Throws IllegalArgumentException when planUid or destinationGuid is missing; the version
         * fields may stay null.
         */
        public PlanStorage build() {
            validate();
            return new PlanStorage(this);
        }

        private void validate() {
            // planUid is checked first, so when both keys are missing the exception names PlanUid.
            if (this.planUid == null) {
                throw new IllegalArgumentException("PlanUid is null");
            }

            if (this.destinationGuid == null) {
                throw new IllegalArgumentException("Destination GUID is null");
            }
        }

    }

}
