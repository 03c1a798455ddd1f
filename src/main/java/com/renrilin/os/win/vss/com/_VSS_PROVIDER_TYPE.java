/*
 * Wraps the COM enumeration for a provider's kind, used by registerProvider and carried in
 * _VSS_PROVIDER_PROP. Its valid values run 0..3.
 */
package com.renrilin.os.win.vss.com;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

public class _VSS_PROVIDER_TYPE extends ComEnumeration {

    public static final int VSS_PROV_UNKNOWN = 0;

    public static final int VSS_PROV_SYSTEM = 1;

    public static final int VSS_PROV_SOFTWARE = 2;

    public static final int VSS_PROV_HARDWARE = 3;

    public _VSS_PROVIDER_TYPE() {
    }

    public _VSS_PROVIDER_TYPE(long val) {
        super(val);
    }

    public _VSS_PROVIDER_TYPE(IntegerParameter t) {
        super(t);
    }

    public Object clone() {
        return new _VSS_PROVIDER_TYPE(this);
    }
}
