/*
 * Checked exception carrying only a message, declared by both IOpenFileDetector start methods.
 */
package com.renrilin.detect.openfile;

public class OpenFileDetectorException extends Exception {

    private static final long serialVersionUID = 2241429327871768144L;

    public OpenFileDetectorException(String message) {
        super(message);
    }
}
