package com.renrilin.os.win.wmi;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

/**
 * This is an emulation of <code>enum</code> data type.
 */
public class WbemTextFlagEnum extends ComEnumeration {
    /**
     * The only listed flag, bit 0x1; zero means no flag.
     */
    public static final int wbemTextFlagNoFlavors = 0x00000001;

    public WbemTextFlagEnum() {
    }

    /**
     * The value is stored as given.
     */
    public WbemTextFlagEnum(long val) {
        super(val);
    }

    /**
     * Copy constructor.
     * 
     * @param t
     *            source object.
     */
    public WbemTextFlagEnum(IntegerParameter t) {
        super(t);
    }

    /**
     * Creates a copy of this object.
     * 
     * @return a copy of this object.
     */
    @Override
    public Object clone() {
        // Returns a copy of the same type.
        return new WbemTextFlagEnum(this);
    }

}
