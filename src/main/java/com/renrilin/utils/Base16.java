package com.renrilin.utils;

import com.google.common.io.BaseEncoding;

/**
 * Hex (base 16) text of bytes: upper-case digits written, either case read.
 */
public class Base16 {

    public String encode(byte[] bytes) {
        return BaseEncoding.base16().encode(bytes);
    }

    public byte[] decode(String s) {
        return BaseEncoding.base16().decode(s.toUpperCase());
    }
}
