/*
 * Holds one plan's identity and settings: the uid, type, creator and archive hash strategy version
 * are fixed when the plan is constructed, while the name, data encryption key and source computer
 * guid start null and can be set later. The class serves as a PlanIdentifier through getPlanUid
 * and is Serializable. Equality and hashing compare every field, including the settable ones, so
 * two instances with the same uid are equal only when their names, keys and source guids also
 * match.
 */
package com.renrilin.service.plan;

import com.renrilin.backup.DataKey;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.PlanIdentifier;
import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * The internal representation of a plan
 * 
 */
public class Plan implements PlanIdentifier, Serializable {
    /**
     * Fixed serial version; changing it makes plans serialized under the current value fail to
     * deserialize.
     */
    private static final long serialVersionUID = -4058799144602880264L;

    private final PlanUid planUid;
    private final PlanType type;
    private final String creatorUid;
    /**
     * As an int it can never be null, and it takes part in equals, hashCode and toString like
     * every other field.
     */
    private final int archiveHashStrategyVersion;

    /**
     * These three are filled only through their setters, so callers must handle a null name, key
     * or source guid on a freshly built plan.
     */
    private String name;
    private DataKey dataEncryptionKey;
    private Long sourceComputerGuid;

    public Plan(
            PlanUid planUid, 
            PlanType type, 
            String creatorUid,
            int archiveHashStrategyVersion) {
        super();
        
        // Only uid and type are required; creatorUid may be null, which the null branches in
        // equals and hashCode allow for.
        Preconditions.checkNotNull(planUid);
        Preconditions.checkNotNull(type);
        
        this.planUid = planUid;
        this.type = type;
        this.creatorUid = creatorUid;
        this.archiveHashStrategyVersion = archiveHashStrategyVersion;
    }

    @Override
    public PlanUid getPlanUid() {
        return planUid;
    }

    public PlanType getType() {
        return type;
    }

    public String getCreatorUid() {
        return creatorUid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataKey getDataEncryptionKey() {
        return dataEncryptionKey;
    }

    public void setDataEncryptionKey(DataKey dataEncryptionKey) {
        this.dataEncryptionKey = dataEncryptionKey;
    }

    public Long getSourceComputerGuid() {
        return sourceComputerGuid;
    }

    public void setSourceComputerGuid(Long sourceComputerGuid) {
        this.sourceComputerGuid = sourceComputerGuid;
    }
    
    public int getArchiveHashStrategyVersion() {
        return this.archiveHashStrategyVersion;
    }

    @Override
    public int hashCode() {
        // Starts at 1, and for each field multiplies the running value by 31 and adds that field's
        // hash, using 0 for null; int overflow simply wraps. Because name, key and source guid are
        // included, calling their setters changes the hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((planUid == null) ? 0 : planUid.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((creatorUid == null) ? 0 : creatorUid.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((dataEncryptionKey == null) ? 0 : dataEncryptionKey.hashCode());
        result = prime * result + ((sourceComputerGuid == null) ? 0 : sourceComputerGuid.hashCode());
        result = prime * result + Integer.valueOf(archiveHashStrategyVersion).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses an exact class match rather than instanceof, so an instance of any subclass never
        // equals a plain Plan.
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Plan other = (Plan) obj;
        if (planUid == null) {
            if (other.planUid != null) return false;
        } else if (!planUid.equals(other.planUid)) return false;
        if (type == null) {
            if (other.type != null) return false;
        } else if (!type.equals(other.type)) return false;
        if (creatorUid == null) {
            if (other.creatorUid != null) return false;
        } else if (!creatorUid.equals(other.creatorUid)) return false;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        if (dataEncryptionKey == null) {
            if (other.dataEncryptionKey != null) return false;
        } else if (!dataEncryptionKey.equals(other.dataEncryptionKey)) return false;
        if (sourceComputerGuid == null) {
            if (other.sourceComputerGuid != null) return false;
        } else if (!sourceComputerGuid.equals(other.sourceComputerGuid)) return false;
        // The version is a primitive, so it is compared directly without a null branch.
        if (archiveHashStrategyVersion != other.archiveHashStrategyVersion) return false;
        return true;
    }

    @Override
    public String toString() {
        // Lists all seven fields; the label printed before them is PlanModel, not the class name.
        return "PlanModel [planUid=" + planUid + ", type=" + type + ", creatorUid=" + creatorUid + ", name=" + name
                + ", dataEncryptionKey=" + dataEncryptionKey + ", sourceComputerGuid=" + sourceComputerGuid + ", archiveHashStrategyVersion=" + archiveHashStrategyVersion + "]";
    }
}
