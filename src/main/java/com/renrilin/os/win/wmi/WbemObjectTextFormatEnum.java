package com.renrilin.os.win.wmi;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

/**
 * This is an emulation of <code>enum</code> data type.
 */
public class WbemObjectTextFormatEnum extends ComEnumeration {
    /**
     * Only 1 and 2 are listed; zero is not a format here.
     */
    public static final int wbemObjectTextFormatCIMDTD20 = 1;
    public static final int wbemObjectTextFormatWMIDTD20 = 2;

    public WbemObjectTextFormatEnum() {
    }

    /**
     * The value is stored without checking it is 1 or 2.
     */
    public WbemObjectTextFormatEnum(long val) {
        super(val);
    }

    /**
     * Copy constructor.
     * 
     * @param t
     *            source object.
     */
    public WbemObjectTextFormatEnum(IntegerParameter t) {
        super(t);
    }

    /**
     * Creates a copy of this object.
     * 
     * @return a copy of this object.
     */
    @Override
    public Object clone() {
        // The copy has the same type and value.
        return new WbemObjectTextFormatEnum(this);
    }

}
