package com.ixlatra.common.restore;

import com.renrilin.backup.DataKey;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.messaging.security.SecurityProvider;
import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * Push restore cryptography helper methods. These are static methods that encapsulate most of the cryptography needed by the server to perform a Push Restore.
 *
 */
public class PushRestoreCryptoUtils {

    /**
     * encrypt a data key
     *
     * @param publicKey
     *            public key of the <code>Computer</code> to send the <code>PushRestoreJob</code>
     * @param sourceDataKey
     *            <code>DataKey</code> of <code>RestoreJob</code> to encrypt.
     * @return <code>ByteArray</code> encrypted with supplied <code>publicKey</code>
     *
     * @throws Exception
     */
    public static ByteArray encryptDataKey(X509PublicKey publicKey, DataKey sourceDataKey) throws Exception {

        // encrypt the key
        Cipher pubKeyCipher = SecurityProvider.initRSACipher(Cipher.ENCRYPT_MODE, publicKey.getPublicKey());
        // The data key is encrypted in a single doFinal call, so its bytes must fit in one RSA
        // block for the public key's size.
        return new ByteArray(pubKeyCipher.doFinal(sourceDataKey.array()));
    }

    /**
     * Reverses encryptDataKey. The private key must pair with the public key used there to get the
     * original data key bytes back.
     */
    public static DataKey decryptDataKey(PrivateKey privateKey, ByteArray secureKey) throws Exception {
        // decrypt the key
        Cipher privKeyCipher = SecurityProvider.initRSACipher(Cipher.DECRYPT_MODE, privateKey);

        DataKey sourceDataKey = new DataKey(privKeyCipher.doFinal(secureKey.array()));

        return sourceDataKey;
    }

    /**
     * create a hash over the secure key and ids, and sign it with the private key
     *
     * @return the hash and the signature
     * @throws Exception
     */
    public static ByteArray[] createHashAndSignature(PrivateKey privateKey, ByteArray secureKey, long restoreId, long acceptingGuid, long destinationgGuid) throws Exception {
        // The hash is a plain SHA-384 digest of the hash data, so the same inputs give the same
        // hash each time and the receiver can recompute it.
        MessageDigest md = MessageDigest.getInstance("SHA-384");
        ByteArray hash = new ByteArray(md.digest(getHashData(secureKey, restoreId, acceptingGuid, destinationgGuid)));

        // Only the hash, not the hashed data, goes through the private-key RSA operation.
        // verifySignature reverses it with the matching public key.
        Cipher signingCipher = SecurityProvider.initRSACipher(Cipher.ENCRYPT_MODE, privateKey);
        ByteArray signature = new ByteArray(signingCipher.doFinal(hash.array()));
        return new ByteArray[] { hash, signature };
    }

    /**
     * Layout is the secure key bytes, then restoreId, acceptingGuid and destinationGuid as 8-byte
     * big-endian longs. A 256-byte key gives 280 bytes. The order is part of what gets hashed.
     */
    private static byte[] getHashData(ByteArray secureKey, long restoreId, long acceptingGuid, long destinationGuid) {
        ByteBuffer buf = ByteBuffer.allocate(secureKey.length() + 8 + 8 + 8);
        buf.put(secureKey.array());
        buf.putLong(restoreId);
        buf.putLong(acceptingGuid);
        buf.putLong(destinationGuid);
        return buf.array();
    }

    /**
     * verify a signature
     *
     * @param publicKey
     * @param hash
     * @param signature
     * @return true if the signature decrypts to the hash
     * @throws Exception
     */
    public static boolean verifySignature(X509PublicKey publicKey, ByteArray hash, ByteArray signature) throws Exception {
        Cipher verifyingCipher = SecurityProvider.initRSACipher(Cipher.DECRYPT_MODE, publicKey.getPublicKey());

        // True only when the decrypted bytes equal hash exactly.
        DataKey verifyHash = new DataKey(verifyingCipher.doFinal(signature.array()), false);
        return ByteArray.equals(hash, verifyHash);

    }
}
