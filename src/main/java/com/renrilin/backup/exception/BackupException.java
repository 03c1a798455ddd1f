package com.renrilin.backup.exception;

/**
 * Signals that a backup client or server could not be created.
 */
public class BackupException extends Exception {

    private static final long serialVersionUID = -7465521089427934614L;

    public BackupException(String message, Throwable cause) {
        super(message, cause);
    }
}
