/*
 * Stand-in for the BplusJ index library, which no registry serves: see BplusTreeLong.
 */
package net.sourceforge.BplusJ.BplusJ;

/**
 * The index file is not a readable index.
 */
public class BplusTreeException extends Exception {
    private static final long serialVersionUID = 1L;

    public BplusTreeException(String message) {
        super(message);
    }
}
