/*
 * Stand-in for JNIWrapper's Union, a native union; see Parameter.
 */
package com.jniwrapper;

/**
 * Members that share the same native memory; one of them is read at a time.
 */
public class Union extends Structure {

    private Parameter activeMember;

    public Union() {
    }

    public Union(Parameter[] members) {
        init(members);
    }

    /**
     * A copy holding copies of the other union's members.
     */
    public Union(Union other) {
        Parameter[] members = other.getMembers().clone();
        for (int i = 0; i < members.length; i++) {
            members[i] = (Parameter) members[i].clone();
        }
        init(members);
    }

    public void setActiveMember(Parameter member, boolean read) {
        activeMember = member;
    }

    @Override
    public int getLength() {
        int length = 0;
        for (Parameter member : getMembers()) {
            length = Math.max(length, member.getLength());
        }
        return length;
    }
}
