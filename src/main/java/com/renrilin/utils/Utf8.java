package com.renrilin.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 conversions between strings and bytes.
 */
public class Utf8 {

    public static byte[] getBytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    public static String newString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String newString(ByteArrayOutputStream out) {
        return out.toString(StandardCharsets.UTF_8);
    }
}
