/*
 * Blowfish with a 128-bit key size, built through Blowfish448.
 */
package com.renrilin.crypto;

public class Blowfish128 extends Blowfish448 {
    public Blowfish128( byte[] key ) {
        super(key, 128);
    }
}
