package com.renrilin.utils;

/**
 * Thrown when text that should be Base64 cannot be decoded.
 */
public class Base64DecodingException extends Exception {

    private static final long serialVersionUID = -7412377207290524652L;

    public Base64DecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
