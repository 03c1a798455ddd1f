/*
 * Stand-in for the BplusJ index library, which no registry serves: see BplusTreeLong.
 */
package net.sourceforge.BplusJ.BplusJ;

/**
 * The key is null or longer than the index allows.
 */
public class BplusTreeBadKeyValue extends BplusTreeException {
    private static final long serialVersionUID = 1L;

    public BplusTreeBadKeyValue(String message) {
        super(message);
    }
}
