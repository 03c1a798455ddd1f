package com.renrilin.backup;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Base64;
import com.renrilin.utils.Base64DecodingException;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.twmacinta.util.MD5;

/**
 * A private key for use with encrypting backup and archive data.
 */

public class DataKey extends ByteArray {

    private static final long serialVersionUID = 5738824188090998032L;
    /**
     * 448 bits gives KEY_LEN_IN_BYTES of 56.
     */
    public static final int KEY_LEN_IN_BITS = 448;

    public static final int KEY_LEN_IN_BYTES = KEY_LEN_IN_BITS / 8;

    private transient BackupCiphers backupCiphers;

    /** creates a new key */
    public DataKey() {
        // A new key is 56 random bytes, so the length check always passes.
        this(generateKey(KEY_LEN_IN_BITS), true);
    }
    
    public DataKey(String base64) {
        // Without the length requirement a passphrase or short key is accepted and padded or
        // trimmed to 56 bytes by decode.
        this(decode(base64, false), false);
    }
    
    public DataKey(String base64, boolean require448) {
        this(decode(base64, require448), require448);
    }
    
    public DataKey(byte[] array) {
        this(array, true);
    }

    public DataKey(byte[] array, boolean require448) {
        super(array);
        
        if (require448 && length() != KEY_LEN_IN_BYTES) {
            throw new DebugRuntimeException("Unable to create data key, invalid key length. length=" + length());
        }
    }
    
    public static boolean is448Bit(String base64) {
        try {
            decode(base64, true);
            return true;
            
        } catch (DebugRuntimeException dre) {
            return false;
        }
    }

    /**
     * Method to convert encoded string into data key.  Required for use with Sets.
     * @param base64
     * @param require448
     * @return
     */
    private static byte[] decode(String base64, boolean require448) {
        
        if (!LangUtils.hasValue(base64)) {
            throw new DebugRuntimeException("Unable to create data key, decode failed. Missing string.");
        }

        // Armor, SSH prefixes and comments are removed before the Base64 test, so a pasted key
        // file decodes to its body alone.
        base64 = strip(base64);

        byte[] bytes;
        try {
            if (Base64.isValid(base64)) {
                bytes = Base64.decode(base64);

            } else {
                // treat non-base 64 encoded strings as a passphrase
                bytes = base64.getBytes();
            }
            
        } catch (Base64DecodingException e) {
            throw new IllegalArgumentException("Failed to decode data key Base64");
        }
        
        // With require448 the raw decoded length must already be 56; padding never rescues a short
        // key.
        if (require448 && bytes.length != KEY_LEN_IN_BYTES) {
            throw new DebugRuntimeException("Unable to create data key, invalid key length. length=" + bytes.length);
        }

        /*
         * truncate or zero pad the key to 448 bits
         */
        return DataKey.extendOrTrim(bytes, true);
    }

    /**
     * Will do its best to check that a given key is going to be parsed into an acceptable DataKey. This will allow a
     * passphrase which is encoded into a dataKey to pass (because we pad and trim the data).
     * 
     * @param key
     * @return
     */
    public static boolean isValid(String key) {
        try {
            String stripped = strip(key);

            boolean valid = Base64.isValid(stripped);
            if (valid) {
                byte[] bytes = new DataKey(stripped, false).array();
                // The key has already been padded to 56, so this test passes for any valid Base64
                // input.
                valid = bytes != null && bytes.length >= KEY_LEN_IN_BYTES; // >= is no typo
            }

            return valid;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Strips armor lines, prefixes, suffixes and comments from an SSH style key, e.g.
     * <pre>
     *  ---- BEGIN SSH2 PUBLIC KEY ----
     *  Comment: &quot;1024-bit DSA&quot;
     *  AAAAB3NzaC1kc3MAAACB...
     *  ---- END SSH2 PUBLIC KEY ----
     * </pre>
     *  
     * @param key
     * @return
     */
    private static String strip(String key) {
        key = key.trim();

        int index;

        // keep only the key body following "Private-Lines:" up to the trailing "=="
        index = key.indexOf("Private-Lines:");
        // index > 0 means a marker at the very start of the text is ignored.
        if (index > 0) {
            int startIndex = key.indexOf('\r', index);
            if (startIndex < 0) {
                startIndex = key.indexOf('\n', index);
            }
            if (startIndex > 0) {
                int endIndex = key.indexOf("==", index);
                if (endIndex > 0) {
                    // Keeps from the line break after the marker through the first "==", which is
                    // included.
                    key = key.substring(startIndex, endIndex + 2);
                }
            }
        }

        // remove backslashes
        if (key.indexOf('\\') >= 0) {
            key = key.replaceAll("[\\\\]", "");
        }

        // remove -----stuff----
        if (key.indexOf("-----") >= 0) {
            // Greedy match: everything from the first "-----" to the last one on a line goes.
            key = key.replaceAll("-----.*-----", "");
        }

        /*
         * SSH Key Formats
         * ssh-dsa <key> user@machine
         * ssh-dss <key> user@machine
         * ssh-rsa <key> user@machine
         */
        String prefix;

        // Remove all possible prefixes at the beginning
        // ssh-dsa <key> user@machine
        prefix = "ssh-dsa ";
        if (key.startsWith(prefix)) {
            key = key.substring(prefix.length());
        }
        // ssh-dss <key> user@machine
        prefix = "ssh-dss ";
        if (key.startsWith(prefix)) {
            key = key.substring(prefix.length());
        }
        // ssh-rsa <key> user@machine
        prefix = "ssh-rsa ";
        if (key.startsWith(prefix)) {
            key = key.substring(prefix.length());
        }

        // remove rsa suffix "<key> RSA-1024 user@machine"
        index = key.indexOf(" RSA-");
        if (index >= 0) {
            key = key.substring(0, index);
        }
        // remove dsa suffix "<key> DSA-1024 user@machine"
        index = key.indexOf(" DSA-");
        if (index >= 0) {
            key = key.substring(0, index);
        }

        // remove the comment.
        index = key.indexOf("== ");
        // Cuts a trailing comment after "== " but keeps the padding.
        if (index >= 0) {
            key = key.substring(0, index + 2);
        }

        return key;
    }

    /** encodes the key to a string */
    public String encode() {
        return Base64.encodeWithoutWhitespace(array());
    }

    public BackupCiphers getBackupCiphers() {
        // Built lazily and transient, so it is rebuilt after deserialization; there is no
        // synchronization.
        if (backupCiphers == null) {
            backupCiphers = new BackupCiphers(this);
        }
        return backupCiphers;
    }

    /**
     * Pad first, then trim, so the result is always 56 bytes for non-null input; null is returned
     * unchanged.
     */
    public static byte[] extendOrTrim(byte[] shortBytes, boolean zeros) {
        shortBytes = DataKey.extend(shortBytes, zeros);
        shortBytes = DataKey.trim(shortBytes);
        return shortBytes;
    }

    public static byte[] extend(byte[] shortBytes, boolean zeros) {
        if (shortBytes != null && shortBytes.length < KEY_LEN_IN_BYTES) {
            if (zeros) {
                byte[] newKey = new byte[KEY_LEN_IN_BYTES];
                // zeros came with the object creation
                System.arraycopy(shortBytes, 0, newKey, 0, shortBytes.length);
                return newKey;
            }

            // Non-zero padding is random, so the same short input gives a different key each call.
            int additionalBytesNeeded = KEY_LEN_IN_BYTES - shortBytes.length;
            byte[] extraBytes = generateKey(KEY_LEN_IN_BITS);
            byte[] newKey = new byte[KEY_LEN_IN_BYTES];
            System.arraycopy(shortBytes, 0, newKey, 0, shortBytes.length);
            System.arraycopy(extraBytes, 0, newKey, shortBytes.length, additionalBytesNeeded);

            return newKey;
        }
        return shortBytes;
    }

    public static byte[] trim(byte[] longBytes) {
        if (longBytes != null && longBytes.length > KEY_LEN_IN_BYTES) {
            // Keeps the last 56 bytes; leading bytes are dropped.
            int srcPos = longBytes.length - KEY_LEN_IN_BYTES;
            byte[] newKey = new byte[KEY_LEN_IN_BYTES];

            System.arraycopy(longBytes, srcPos, newKey, 0, KEY_LEN_IN_BYTES);
            return newKey;
        }
        return longBytes;
    }

    @Override
    public MD5Value getChecksum() {
        return MD5Value.newMD5Value(MD5.generateChecksum(array()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName() + "@" + hashCode() + "[ ");

        if (length() > 0) {
            sb.append("checksum=").append(getChecksum().asHex());
            // Size is shown in bits; the toString prints a checksum, never the key bytes.
            sb.append(", size=").append(length() * 8 /* bits */);

        } else {
            sb.append("EMPTY");
        }

        sb.append(" ]");
        return sb.toString();
    }

    private static final byte[] generateKey(int keysize) {
        // Accepts 128 to 448 bits; keysize / 8 drops any remainder.
        if (keysize < 128 || keysize > 448) {
            throw new RuntimeException("Invalid keysize=" + keysize);
        }

        int keySizeInBytes = keysize / 8;
        byte[] dataKeyBytes = new byte[keySizeInBytes];

        SecureRandomUtil.nextBytes(dataKeyBytes);

        return dataKeyBytes;
    }
}
