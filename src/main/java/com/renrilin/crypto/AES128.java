/*
 * AES with a 128-bit key size, using padding by default.
 */
package com.renrilin.crypto;

public class AES128 extends AES256 {
    public AES128( byte[] key ) {
        super(key, 128);
    }
}
