package com.renrilin.jna.fen;

/**
 * The get/getAll operations on the FEN port timed out.
 * 
 */
public class FenTimeoutException extends FenException {

    //---------------------//
    // Fields
    //---------------------//

    private static final long serialVersionUID = 1137325321907124326L;

    //---------------------//
    // Constructors
    //---------------------//

    public FenTimeoutException(String msg) {
        // Signals only that the wait expired; the reader loop catches it and keeps polling.
        super(msg);
    }

    public FenTimeoutException(String msg, Throwable t) {
        super(msg, t);
    }

}
