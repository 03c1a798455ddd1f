/*
 * Holds an X.509-encoded public key as bytes and decodes it to a PublicKey through RSAKeyUtility
 * only on first request, then caches the result.
 */
package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;
import com.twmacinta.util.MD5;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

public class X509PublicKey extends ByteArray {
    private static final long serialVersionUID = -1314749760923953809L;
    /**
     * Transient, so after deserialisation it is null and getPublicKey rebuilds it.
     */
    private transient PublicKey publicKey;
    
    public X509PublicKey(byte[] array) {
        super(array);
    }
    
    public X509PublicKey(PublicKey publicKey) {
        this(publicKey.getEncoded());
    }
    
    public PublicKey getPublicKey() {
        if (publicKey == null) {
            try {
                publicKey = RSAKeyUtility.getPublicKey(array());
            } catch (GeneralSecurityException e) {
                // Malformed or non-RSA bytes surface here as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
        
        return publicKey;
    }
    
    public String getBase64Encoded() {
        return RSAKeyUtility.getBase64Encoded(this);
    }
    
    @Override
    public MD5Value getChecksum() {
        // Hashes the stored encoding, the same bytes that RSAKeyUtility.getChecksum hashes.
        return MD5Value.newMD5Value(MD5.generateChecksum(array()));
    }

    @Override
    public String toString() {
        return "X509.checksum("  + getChecksum().asHex() + ")";
    }
}
