/*
 * Stand-in for JNIWrapper's Structure, a native struct; see Parameter.
 */
package com.jniwrapper;

/**
 * A native struct of the members given to init, in order; each member starts at a multiple of
 * its own size, up to the alignment.
 */
public class Structure extends Parameter {

    private Parameter[] members = new Parameter[0];
    private short alignment = 8;

    protected void init(Parameter[] members) {
        this.members = members;
    }

    protected void init(Parameter[] members, short alignment) {
        this.members = members;
        this.alignment = alignment;
    }

    protected Parameter[] getMembers() {
        return members;
    }

    @Override
    public int getLength() {
        int length = 0;
        int largest = 1;
        for (Parameter member : members) {
            int align = Math.max(1, Math.min(alignment, Math.min(8, member.getLength())));
            length = (length + align - 1) / align * align + member.getLength();
            largest = Math.max(largest, align);
        }
        return (length + largest - 1) / largest * largest;
    }
}
