package com.renrilin.os.mac.io;

import com.jniwrapper.Parameter;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;

import java.nio.charset.StandardCharsets;

/**
 * File Manager name: a count of UTF-16 units followed by room for 255 of them.
 */
public class HFSUniStr255 extends Structure {

    private final UInt16 length = new UInt16();
    private final PrimitiveArray unicode = new PrimitiveArray(new byte[255 * 2]);

    public HFSUniStr255() {
        super.init(new Parameter[] { length, unicode }, (short) 1);
    }

    public int length() {
        return (int) length.getValue();
    }

    public String getUnicodeString() {
        return new String(unicode.getBytes(), 0, length() * 2, StandardCharsets.UTF_16LE);
    }
}
