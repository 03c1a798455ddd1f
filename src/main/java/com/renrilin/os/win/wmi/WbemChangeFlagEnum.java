/*
 * Named int constants for WMI change flags, plus a ComEnumeration subclass holding one value that
 * is set from a long, copied from another IntegerParameter, or left at the superclass default.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

public class WbemChangeFlagEnum extends ComEnumeration {
    public static final int wbemChangeFlagCreateOrUpdate = 0x00000000;
    public static final int wbemChangeFlagUpdateOnly = 0x00000001;
    public static final int wbemChangeFlagCreateOnly = 0x00000002;
    /**
     * Equals wbemChangeFlagCreateOrUpdate, so a stored 0 means both; each non-zero constant sets
     * one distinct bit, so they combine by OR, e.g. 0x1 | 0x20 gives 0x21.
     */
    public static final int wbemChangeFlagUpdateCompatible = 0x00000000;
    public static final int wbemChangeFlagUpdateSafeMode = 0x00000020;
    public static final int wbemChangeFlagUpdateForceMode = 0x00000040;
    public static final int wbemChangeFlagStrongValidation = 0x00000080;
    public static final int wbemChangeFlagAdvisory = 0x00010000;

    public WbemChangeFlagEnum() {
    }

    public WbemChangeFlagEnum(long val) {
        super(val);
    }

    /**
     * Copy constructor.
     * 
     * @param t
     *            source object.
     */
    public WbemChangeFlagEnum(IntegerParameter t) {
        super(t);
    }

    /**
     * Creates a copy of this object.
     * 
     * @return a copy of this object.
     */
    @Override
    public Object clone() {
        return new WbemChangeFlagEnum(this);
    }

}
