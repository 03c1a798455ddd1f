/*
 * Stand-in for the BplusJ index library, which no registry serves: see BplusTreeLong.
 */
package net.sourceforge.BplusJ.BplusJ;

/**
 * The underlying file is too damaged to hold an index.
 */
public class BufferFileException extends Exception {
    private static final long serialVersionUID = 1L;

    public BufferFileException(String message) {
        super(message);
    }
}
