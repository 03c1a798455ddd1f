package com.renrilin.utils;

/**
 * Readable text of binary values for logs.
 */
public class PrettyPrinter {

    /**
     * Hex digits of the bytes in groups of four bytes, such as "0a1b2c3d 4e5f"; null gives "null".
     */
    public static String dumpString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0 && i % 4 == 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
