package com.renrilin.os.win.wmi;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

/**
 * See <code>WBEM_TIMEOUT_TYPE</code> of WMI.
 */
public class WbemTimeout extends ComEnumeration {
    /**
     * As a Java int this literal is -1; passed to the long constructor it stays -1, not
     * 4294967295.
     */
    public static final int wbemTimeoutInfinite = 0xffffffff;

    public WbemTimeout() {
    }

    /**
     * The value is kept as given, with no range check.
     */
    public WbemTimeout(long val) {
        super(val);
    }

    /**
     * Copy constructor.
     * 
     * @param t
     *            source object.
     */
    public WbemTimeout(IntegerParameter t) {
        super(t);
    }

    /**
     * Creates a copy of this object.
     * 
     * @return a copy of this object.
     */
    @Override
    public Object clone() {
        // The copy keeps the WbemTimeout type.
        return new WbemTimeout(this);
    }

}
