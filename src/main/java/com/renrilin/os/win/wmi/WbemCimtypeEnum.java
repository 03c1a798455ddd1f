/*
 * Names CIM type codes as int constants and wraps one code in a ComEnumeration subclass whose
 * constructors take a long, copy another IntegerParameter, or keep the superclass default; clone
 * goes through the copy constructor so the copy stays this type.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.IntegerParameter;
import com.jniwrapper.win32.com.types.ComEnumeration;

/**
 * This is an emulation of <code>enum</code> data type.
 */
public class WbemCimtypeEnum extends ComEnumeration {
    /**
     * All sixteen codes are distinct, so they can serve as switch labels, but the numbering
     * follows no single rule: unsigned 16- and 32-bit codes add 0x10 to the signed code (0x02 to
     * 0x12), while unsigned 8-bit adds only 1 (0x10 to 0x11).
     */
    public static final int wbemCimtypeSint8 = 0x00000010;
    public static final int wbemCimtypeUint8 = 0x00000011;
    public static final int wbemCimtypeSint16 = 0x00000002;
    public static final int wbemCimtypeUint16 = 0x00000012;
    public static final int wbemCimtypeSint32 = 0x00000003;
    public static final int wbemCimtypeUint32 = 0x00000013;
    public static final int wbemCimtypeSint64 = 0x00000014;
    public static final int wbemCimtypeUint64 = 0x00000015;
    public static final int wbemCimtypeReal32 = 0x00000004;
    public static final int wbemCimtypeReal64 = 0x00000005;
    public static final int wbemCimtypeBoolean = 0x0000000b;
    public static final int wbemCimtypeString = 0x00000008;
    public static final int wbemCimtypeDatetime = 0x00000065;
    public static final int wbemCimtypeReference = 0x00000066;
    public static final int wbemCimtypeChar16 = 0x00000067;
    public static final int wbemCimtypeObject = 0x0000000d;

    public WbemCimtypeEnum() {
    }

    public WbemCimtypeEnum(long val) {
        super(val);
    }

    /**
     * Copy constructor.
     * 
     * @param t
     *            source object.
     */
    public WbemCimtypeEnum(IntegerParameter t) {
        super(t);
    }

    /**
     * Creates a copy of this object.
     * 
     * @return a copy of this object.
     */
    @Override
    public Object clone() {
        return new WbemCimtypeEnum(this);
    }

}
