/*
 * Gives the union of snapshot and provider properties a readable name, and clone keeps that
 * subclass type.
 */
package com.renrilin.os.win.vss.com;

public class VSS_OBJECT_UNION extends __MIDL___MIDL_itf_vscoordint_0257_0001 {

    public VSS_OBJECT_UNION() {
    }

    public VSS_OBJECT_UNION(com.renrilin.os.win.vss.com.VSS_OBJECT_UNION other) {
        super(other);
    }

    @Override
    public Object clone() {
        return new VSS_OBJECT_UNION(this);
    }
}
