package com.renrilin.os.win.wmi;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

/**
 * This is an emulation of <code>enum</code> data type.
 */
public class WbemConnectOptionsEnum extends ComEnumeration {
    /**
     * The only listed value, 0x80; the enum adds no check that a given value equals it.
     */
    public static final int wbemConnectFlagUseMaxWait = 0x00000080;

    public WbemConnectOptionsEnum() {
    }

    /**
     * The value is stored as given.
     */
    public WbemConnectOptionsEnum(long val) {
        super(val);
    }

    /**
     * Copy constructor.
     * 
     * @param t
     *            source object.
     */
    public WbemConnectOptionsEnum(IntegerParameter t) {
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
        return new WbemConnectOptionsEnum(this);
    }

}
