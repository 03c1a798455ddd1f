/*
 * Base for backup messages whose whole payload is one secure file version. The version object
 * itself parses, measures and writes the bytes. Both length and toBytes pass the same true flag.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.manifest.SecureFileVersion;

public abstract class ASecureFileVersionMessage extends ABackupMessage {

    private static final long serialVersionUID = -9051610415317597508L;

    protected SecureFileVersion fileVersion;

    public ASecureFileVersionMessage() {
        super();
    }

    public ASecureFileVersionMessage(SecureFileVersion fileVersion) {
        super();
        this.fileVersion = fileVersion;
    }

    public SecureFileVersion getFileVersion() {
        return fileVersion;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        fileVersion = new SecureFileVersion(bytes);
    }

    /**
     * Needs fileVersion to be set, either by the constructor or by fromBytes. On a no-arg instance
     * it is null, so this and toBytes throw NullPointerException.
     */
    @Override
    public int length() {
        return fileVersion.toBytesLength(true);
    }

    @Override
    public byte[] toBytes() {
        return fileVersion.toBytes(true);
    }

}
