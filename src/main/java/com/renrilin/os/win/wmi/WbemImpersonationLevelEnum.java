package com.renrilin.os.win.wmi;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

/**
 * This is an emulation of <code>enum</code> data type.
 */
public class WbemImpersonationLevelEnum extends ComEnumeration {
    /**
     * Levels run from 1 to 4 and zero is not listed; a default-constructed object is not given any
     * of these values here.
     */
    public static final int wbemImpersonationLevelAnonymous = 1;
    public static final int wbemImpersonationLevelIdentify = 2;
    public static final int wbemImpersonationLevelImpersonate = 3;
    public static final int wbemImpersonationLevelDelegate = 4;

    public WbemImpersonationLevelEnum() {
    }

    /**
     * Values outside 1 to 4 are kept as given, with no range check.
     */
    public WbemImpersonationLevelEnum(long val) {
        super(val);
    }

    /**
     * Copy constructor.
     * 
     * @param t
     *            source object.
     */
    public WbemImpersonationLevelEnum(IntegerParameter t) {
        super(t);
    }

    /**
     * Creates a copy of this object.
     * 
     * @return a copy of this object.
     */
    @Override
    public Object clone() {
        // The copy keeps the WbemImpersonationLevelEnum type.
        return new WbemImpersonationLevelEnum(this);
    }

}
