/*
 * Stand-in for the BplusJ index library, which no registry serves: see BplusTreeLong.
 */
package net.sourceforge.BplusJ.BplusJ;

/**
 * The key asked for is not in the index.
 */
public class BplusTreeKeyMissing extends BplusTreeException {
    private static final long serialVersionUID = 1L;

    public BplusTreeKeyMissing(String message) {
        super(message);
    }
}
