/*
 * Checked exception for failed FEN port operations; its timeout and missing-entry subclasses let
 * callers catch those cases before this general one.
 */
package com.renrilin.jna.fen;

/**
 * Failure in the FEN layer
 * 
 */
public class FenException extends Exception {

    //---------------------//
    // Fields
    //---------------------//

    private static final long serialVersionUID = 4742485400891168051L;

    //---------------------//
    // Constructors
    //---------------------//

    public FenException(String msg) {
        super(msg);
    }

    public FenException(String msg, Throwable t) {
        super(msg, t);
    }

}
