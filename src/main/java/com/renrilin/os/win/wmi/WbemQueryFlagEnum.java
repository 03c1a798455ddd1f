package com.renrilin.os.win.wmi;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

/**
 * This is an emulation of <code>enum</code> data type.
 */
public class WbemQueryFlagEnum extends ComEnumeration {
    /**
     * Deep is zero, so an unset value reads as deep; the three values are choices, not bits.
     */
    public static final int wbemQueryFlagDeep = 0;
    public static final int wbemQueryFlagShallow = 1;
    public static final int wbemQueryFlagPrototype = 2;

    public WbemQueryFlagEnum() {
    }

    /**
     * The value is stored without checking it is 0, 1 or 2.
     */
    public WbemQueryFlagEnum(long val) {
        super(val);
    }

    /**
     * Copy constructor.
     * 
     * @param t
     *            source object.
     */
    public WbemQueryFlagEnum(IntegerParameter t) {
        super(t);
    }

    /**
     * Creates a copy of this object.
     * 
     * @return a copy of this object.
     */
    @Override
    public Object clone() {
        // The copy keeps this type.
        return new WbemQueryFlagEnum(this);
    }

}
