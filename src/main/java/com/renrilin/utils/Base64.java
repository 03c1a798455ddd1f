package com.renrilin.utils;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Standard Base64 text of bytes. {@link #encode} breaks lines at 76 characters as MIME does;
 * decoding ignores whitespace.
 */
public class Base64 {

    private static final Pattern VALID = Pattern.compile("([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    public static String encode(byte[] bytes) {
        return new String(java.util.Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII)).encode(bytes),
                StandardCharsets.US_ASCII);
    }

    public static String encodeWithoutWhitespace(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String s) throws Base64DecodingException {
        try {
            return java.util.Base64.getDecoder().decode(stripWhitespace(s));
        } catch (RuntimeException e) {
            throw new Base64DecodingException("Invalid Base64 text", e);
        }
    }

    /**
     * True for non-empty text made of whole padded Base64 groups, whitespace aside.
     */
    public static boolean isValid(String s) {
        if (s == null) {
            return false;
        }
        String stripped = stripWhitespace(s);
        return stripped.length() > 0 && VALID.matcher(stripped).matches();
    }

    private static String stripWhitespace(String s) {
        return WHITESPACE.matcher(s).replaceAll("");
    }
}
