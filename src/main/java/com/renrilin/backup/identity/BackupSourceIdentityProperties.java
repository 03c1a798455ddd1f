/*
 * Holds a backup source's identity (user, organization, the source and target GUIDs, a security
 * key type and key material) in final fields that the constructor sets once. Getters return the
 * fields as stored. getChecksum and getChecksumWithNullPasswordAndKeys each write a fixed field
 * order into an exactly sized ByteBuffer and return its MD5. The second leaves out the password
 * and both secure key objects. toString leaves out the password and key contents.
 */
package com.renrilin.backup.identity;

import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.Utf8;
import com.twmacinta.util.MD5;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class BackupSourceIdentityProperties implements Serializable {
    private static final long serialVersionUID = 7862832822455601087L;

    private final String username;

    private final String email;

    private final String orgName;

    private final int orgId;

    private final int parentOrgId;

    private final String userPassword;

    private final long sourceGuid;

    private final long targetGuid;

    private final SecurityKeyType securityKeyType;

    private final MD5Value dataKeyChecksum;

    private final SecureDataKey secureDataKey;

    private final SecureDataKeyQA secureDataKeyQA;

    /**
     * Stores each argument unchecked; every reference field may be null, and both checksum methods
     * treat a null as contributing no bytes.
     */
    public BackupSourceIdentityProperties(final String username, final String email, final String orgName,
            final int orgId, final int parentOrgId, final String userPassword, final long sourceGuid,
            final long targetGuid, final SecurityKeyType securityKeyType, final MD5Value dataKeyChecksum,
            final SecureDataKey secureDataKey, SecureDataKeyQA secureDataKeyQA) {
        this.username = username;
        this.email = email;
        this.orgName = orgName;
        this.orgId = orgId;
        this.parentOrgId = parentOrgId;
        this.userPassword = userPassword;
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.securityKeyType = securityKeyType;
        this.dataKeyChecksum = dataKeyChecksum;
        this.secureDataKey = secureDataKey;
        this.secureDataKeyQA = secureDataKeyQA;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getOrgName() {
        return orgName;
    }

    public int getOrgId() {
        return orgId;
    }

    public int getParentOrgId() {
        return parentOrgId;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public MD5Value getDataKeyChecksum() {
        return dataKeyChecksum;
    }

    public SecureDataKey getSecureDataKey() {
        return secureDataKey;
    }

    public SecureDataKeyQA getSecureDataKeyQA() {
        return secureDataKeyQA;
    }

    /**
     * Being final, neither checksum method can be overridden, so subclasses cannot change the byte
     * layout that the digest depends on.
     */
    public final MD5Value getChecksum() {

        // A null string and an empty string both add zero bytes, so they produce the same
        // checksum.
        byte[] usernameBytes = username != null ? Utf8.getBytes(username) : new byte[0];
        byte[] emailBytes = email != null ? Utf8.getBytes(email) : new byte[0];
        byte[] orgNameBytes = orgName != null ? Utf8.getBytes(orgName) : new byte[0];

        byte[] userPasswordBytes = userPassword != null ? Utf8.getBytes(userPassword) : new byte[0];

        // The capacity must match the bytes put below exactly, because the whole backing array is
        // hashed. For example, username "bob", null email, orgName "x", password "pw", a key type,
        // a data key checksum and no secure keys give 3+0+1+4+4+2+8+8+1+16 = 47.
        // secureDataKey.length() and secureDataKeyQA.length() must equal their array() lengths, or
        // the puts overflow.
        ByteBuffer b = ByteBuffer.allocate(usernameBytes.length + emailBytes.length + orgNameBytes.length + 4 + 4 +
                userPasswordBytes.length + 8 + 8 + (securityKeyType != null ? 1 : 0) +
                (dataKeyChecksum != null ? 16 : 0) + (secureDataKey != null ? secureDataKey.length() : 0) +
                (secureDataKeyQA != null ? secureDataKeyQA.length() : 0));

        b.put(usernameBytes);
        b.put(emailBytes);
        b.put(orgNameBytes);

        // ByteBuffer defaults to big-endian, so the ints and longs hash in big-endian byte order.
        b.putInt(orgId);
        b.putInt(parentOrgId);

        b.put(userPasswordBytes);
        b.putLong(sourceGuid);
        b.putLong(targetGuid);

        // Optional fields are appended only when present, in this fixed order. Reordering any put
        // changes every resulting checksum.
        if (securityKeyType != null) {
            b.put(securityKeyType.id());
        }

        if (dataKeyChecksum != null) {
            // The capacity reserves 16 bytes, the MD5 digest size, so this array must be exactly
            // that long.
            b.put(dataKeyChecksum.array());
        }

        if (secureDataKey != null) {
            b.put(secureDataKey.array());
        }

        if (secureDataKeyQA != null) {
            b.put(secureDataKeyQA.array());
        }

        // flip does not affect array(), which returns the full backing array. The result stays
        // correct only because the allocation is exact.
        b.flip();

        return new MD5Value(MD5.generateChecksum(b.array()));
    }

    /**
     * Uses the same layout as getChecksum, but the password bytes and both secure key arrays are
     * absent from the buffer and from its size.
     */
    public final MD5Value getChecksumWithNullPasswordAndKeys() {

        byte[] usernameBytes = username != null ? Utf8.getBytes(username) : new byte[0];
        byte[] emailBytes = email != null ? Utf8.getBytes(email) : new byte[0];
        byte[] orgNameBytes = orgName != null ? Utf8.getBytes(orgName) : new byte[0];

        // Reserves 4+4 for the two org ints, 8+8 for the GUIDs, plus 1 and 16 for the optional
        // type id and data key checksum.
        ByteBuffer b = ByteBuffer.allocate(usernameBytes.length + emailBytes.length + orgNameBytes.length + 4 + 4 + 8 +
                8 + (securityKeyType != null ? 1 : 0) + (dataKeyChecksum != null ? 16 : 0));

        b.put(usernameBytes);
        b.put(emailBytes);
        b.put(orgNameBytes);

        b.putInt(orgId);
        b.putInt(parentOrgId);

        b.putLong(sourceGuid);
        b.putLong(targetGuid);

        if (securityKeyType != null) {
            b.put(securityKeyType.id());
        }

        if (dataKeyChecksum != null) {
            b.put(dataKeyChecksum.array());
        }

        b.flip();

        return new MD5Value(MD5.generateChecksum(b.array()));
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BackupSourceIdentityProperties[");
        buffer.append("username = ").append(username);
        buffer.append(", email = ").append(email);
        buffer.append(", orgName = ").append(orgName);
        buffer.append(", orgId = ").append(orgId);
        buffer.append(", parentOrgId = ").append(parentOrgId);
        buffer.append(", sourceGuid = ").append(sourceGuid);
        buffer.append(", targetGuid = ").append(targetGuid);
        buffer.append(", securityKeyType = ").append(securityKeyType);
        // Only the lengths of the key objects are printed, 0 when absent. The password and data
        // key checksum are not printed.
        buffer.append(", secureDataKey.length = ").append(secureDataKey != null ? secureDataKey.length() : 0);
        buffer.append(", secureDataKeyQA.length = ").append(secureDataKeyQA != null ? secureDataKeyQA.length() : 0);
        buffer.append("]");
        return buffer.toString();
    }

}
