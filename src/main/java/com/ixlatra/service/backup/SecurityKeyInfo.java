/*
 * Serializable holder for the key material tied to one source guid: a key type, a data key, a
 * secured data key, a checksum and an identity data key. Only the guid is fixed at construction;
 * every other field starts null and is filled through its setter. Equality, hashing and toString
 * use the guid alone. Two instances with the same guid but different keys are therefore equal and
 * collapse into one entry in hash-based collections.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.MD5Value;

import java.io.Serializable;

public class SecurityKeyInfo implements Serializable {
    private static final long serialVersionUID = -8446244294531260433L;

    /**
     * Boxed from the constructor's primitive argument, so it is never null and equals and hashCode
     * can call it directly.
     */
    private final Long sourceGuid;
    private SecurityKeyType securityKeyType;
    private DataKey dataKey;
    private SecureDataKey secureDataKey;
    private MD5Value dataKeyChecksum;
    private DataKey identityDataKey;

    public SecurityKeyInfo(final long id) {
        this.sourceGuid = id;
    }

    public final long getSourceGuid() {
        return sourceGuid;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof SecurityKeyInfo) {
            final SecurityKeyInfo other = (SecurityKeyInfo) obj;
            // Compares only the guid and ignores every key field, matching hashCode.
            return this.sourceGuid.equals(other.sourceGuid);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return sourceGuid.hashCode();
    }

    public void setDataKey(final DataKey privateKey) {
        this.dataKey = privateKey;
    }

    public DataKey getDataKey() {
        return dataKey;
    }

    public void setSecureDataKey(final SecureDataKey lSecureDataKey) {
        this.secureDataKey = lSecureDataKey;
    }

    public SecureDataKey getSecureDataKey() {
        return secureDataKey;
    }

    public void setSecurityKeyType(final SecurityKeyType securityKeyType) {
        this.securityKeyType = securityKeyType;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public void setDataKeyChecksum(final MD5Value dataKeyChecksum) {
        this.dataKeyChecksum = dataKeyChecksum;
    }

    public MD5Value getDataKeyChecksum() {
        return dataKeyChecksum;
    }

    public DataKey getIdentityDataKey() {
        return identityDataKey;
    }

    public void setIdentityDataKey(final DataKey identityDataKey) {
        this.identityDataKey = identityDataKey;
    }

    /**
     * Prints only the guid, so no key field appears in the string form.
     */
    @Override
    public String toString() {
        return sourceGuid.toString();
    }
}
