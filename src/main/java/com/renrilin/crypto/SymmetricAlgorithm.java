/*
 * Lists the symmetric ciphers, each with a one-byte id, the JCE algorithm and transformation
 * names, and the IV length in bytes (16 for AES, 8 for Blowfish).
 */
package com.renrilin.crypto;

public enum SymmetricAlgorithm {
    AES         (0, "AES",      "AES/CBC/PKCS5Padding",     16),
    BLOWFISH    (1, "Blowfish", "Blowfish/CBC/PKCS5Padding", 8),
    AES_NOPAD   (2, "AES",      "AES/CBC/NoPadding",        16),
    BLOWFISH_NOPAD(3, "Blowfish","Blowfish/CBC/NoPadding",   8);

    private byte id;
    private String algorithmName;
    private String transformation;
    private int ivParamLen;

    SymmetricAlgorithm(int id, String algorithmName, String transformation, int ivParamLen) {
        // The int id is narrowed to a byte, which holds ids up to 127.
        this.id = (byte)id;
        this.algorithmName = algorithmName;
        this.transformation = transformation;
        this.ivParamLen = ivParamLen;
    }

    public byte id() {
        return id;
    }

    public String algorithmName() {
        return algorithmName;
    }

    public String transformation() {
        return transformation;
    }

    public int ivParamLen() {
        return ivParamLen;
    }

    /**
     * Resolves 0 to AES and 1 to BLOWFISH; every other byte throws a RuntimeException.
     */
    public static SymmetricAlgorithm fromId(byte id) {
        if (id == AES.id) {
            return AES;
        } else if (id == BLOWFISH.id) {
            return BLOWFISH;
        }
        throw new RuntimeException("Invalid SymmetricAlgorithm id=" + id);
    }
}
