/*
 * Wraps the COM enumeration that tags which kind of object a query names or returns, as used by
 * _VSS_OBJECT_PROP and IVssCoordinator.query.
 */
package com.renrilin.os.win.vss.com;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

public class _VSS_OBJECT_TYPE extends ComEnumeration {

    public static final int VSS_OBJECT_UNKNOWN = 0;

    public static final int VSS_OBJECT_NONE = 1;

    public static final int VSS_OBJECT_SNAPSHOT_SET = 2;

    public static final int VSS_OBJECT_SNAPSHOT = 3;

    public static final int VSS_OBJECT_PROVIDER = 4;

    /**
     * COUNT is one past the last kind (PROVIDER = 4), so a valid tag lies in 0..4.
     */
    public static final int VSS_OBJECT_TYPE_COUNT = 5;

    public _VSS_OBJECT_TYPE() {
    }

    public _VSS_OBJECT_TYPE(long val) {
        super(val);
    }

    public _VSS_OBJECT_TYPE(IntegerParameter t) {
        super(t);
    }

    public Object clone() {
        return new _VSS_OBJECT_TYPE(this);
    }
}
