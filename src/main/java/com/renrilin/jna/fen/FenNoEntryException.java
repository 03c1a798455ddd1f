package com.renrilin.jna.fen;

/**
 * The requested information isn't available in the FEN context.
 * 
 */
public class FenNoEntryException extends FenException {

    //---------------------//
    // Fields
    //---------------------//

    private static final long serialVersionUID = -661737722796452838L;

    //---------------------//
    // Constructors
    //---------------------//

    public FenNoEntryException(String msg) {
        // Thrown when the path was gone during watch setup; callers may treat it as non-fatal.
        super(msg);
    }

    public FenNoEntryException(String msg, Throwable t) {
        super(msg, t);
    }

}
