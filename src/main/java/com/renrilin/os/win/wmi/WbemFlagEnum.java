/*
 * Defines WMI call flags as int constants and carries one value in a ComEnumeration subclass built
 * from a long, from another IntegerParameter, or from the superclass default; clone copies through
 * the IntegerParameter constructor.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

/**
 * This is an emulation of <code>enum</code> data type.
 */
public class WbemFlagEnum extends ComEnumeration {
    public static final int wbemFlagReturnImmediately = 0x00000010;
    /**
     * Several constants are 0 and name the default side of a bit, such as this one against
     * wbemFlagReturnImmediately (0x10); OR-ing a 0 adds nothing and (flags & 0) is never non-zero,
     * so they show only as the bit being clear.
     */
    public static final int wbemFlagReturnWhenComplete = 0x00000000;
    public static final int wbemFlagBidirectional = 0x00000000;
    public static final int wbemFlagForwardOnly = 0x00000020;
    public static final int wbemFlagNoErrorObject = 0x00000040;
    public static final int wbemFlagReturnErrorObject = 0x00000000;
    public static final int wbemFlagSendStatus = 0x00000080;
    public static final int wbemFlagDontSendStatus = 0x00000000;
    public static final int wbemFlagEnsureLocatable = 0x00000100;
    public static final int wbemFlagDirectRead = 0x00000200;
    public static final int wbemFlagSendOnlySelected = 0x00000000;
    public static final int wbemFlagUseAmendedQualifiers = 0x00020000;
    public static final int wbemFlagGetDefault = 0x00000000;
    /**
     * Has the same value, 1, as wbemFlagUseCurrentTime below, so a stored 1 cannot tell the two
     * apart.
     */
    public static final int wbemFlagSpawnInstance = 0x00000001;
    public static final int wbemFlagUseCurrentTime = 0x00000001;

    public WbemFlagEnum() {
    }

    public WbemFlagEnum(long val) {
        super(val);
    }

    /**
     * Copy constructor.
     * 
     * @param t
     *            source object.
     */
    public WbemFlagEnum(IntegerParameter t) {
        super(t);
    }

    /**
     * Creates a copy of this object.
     * 
     * @return a copy of this object.
     */
    @Override
    public Object clone() {
        return new WbemFlagEnum(this);
    }

}
