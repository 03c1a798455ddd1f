package com.renrilin.io;

import java.io.IOException;

/**
 * Data could not be compressed or decompressed.
 */
public class CompressionIOException extends IOException {

    private static final long serialVersionUID = -4102623370373418214L;

    public CompressionIOException(String message) {
        super(message);
    }

    public CompressionIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
