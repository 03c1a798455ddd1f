package com.renrilin.os.mac.io;

import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;

/**
 * File Manager time: 48 bits of seconds since 1904-01-01 UTC and 16 bits of fraction of a second.
 */
public class UTCDateTime extends Structure {

    private final UInt16 highSeconds = new UInt16();
    private final UInt32 lowSeconds = new UInt32();
    private final UInt16 fraction = new UInt16();

    public UTCDateTime() {
        super.init(new Parameter[] { highSeconds, lowSeconds, fraction }, (short) 1);
    }

    /**
     * The three fields as one value, high seconds in the top 16 bits and fraction in the lowest 16.
     */
    public long get64BitValue() {
        return (highSeconds.getValue() << 48) | (lowSeconds.getValue() << 16) | fraction.getValue();
    }

    public void set64BitValue(long value) {
        highSeconds.setValue((value >>> 48) & 0xFFFF);
        lowSeconds.setValue((value >>> 16) & 0xFFFFFFFFL);
        fraction.setValue(value & 0xFFFF);
    }
}
