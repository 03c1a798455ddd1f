/*
 * Checked exception for errors reported by the Yara native code. Its five constructors pass the
 * message, cause and the suppression and stack-trace switches through to Exception unchanged.
 */
package com.renrilin.jna.yara;

/**
 * Exception marshalling API errors from the Yara native code.
 */
public class YaraException extends Exception {
    private static final long serialVersionUID = 5817140749633628438L;

    public YaraException() {
        super();
    }

    public YaraException(String message) {
        super(message);
    }

    public YaraException(Throwable cause) {
        super(cause);
    }

    public YaraException(String message, Throwable cause) {
        super(message, cause);
    }

    public YaraException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
