package com.renrilin.os.win.wmi;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

/**
 * This is an emulation of <code>enum</code> data type.
 */
public class WbemComparisonFlagEnum extends ComEnumeration {
    /**
     * Include-all is zero, so it means no ignore bits; the other values are single bits that can
     * be ORed, e.g. IgnoreCase plus IgnoreFlavor gives 0x30.
     */
    public static final int wbemComparisonFlagIncludeAll = 0x00000000;
    public static final int wbemComparisonFlagIgnoreQualifiers = 0x00000001;
    public static final int wbemComparisonFlagIgnoreObjectSource = 0x00000002;
    public static final int wbemComparisonFlagIgnoreDefaultValues = 0x00000004;
    public static final int wbemComparisonFlagIgnoreClass = 0x00000008;
    public static final int wbemComparisonFlagIgnoreCase = 0x00000010;
    public static final int wbemComparisonFlagIgnoreFlavor = 0x00000020;

    public WbemComparisonFlagEnum() {
    }

    /**
     * No check is made that the value is made only of the listed bits.
     */
    public WbemComparisonFlagEnum(long val) {
        super(val);
    }

    /**
     * Copy constructor.
     * 
     * @param t
     *            source object.
     */
    public WbemComparisonFlagEnum(IntegerParameter t) {
        super(t);
    }

    /**
     * Creates a copy of this object.
     * 
     * @return a copy of this object.
     */
    @Override
    public Object clone() {
        // Returns a new object of this type built from this one's value.
        return new WbemComparisonFlagEnum(this);
    }

}
