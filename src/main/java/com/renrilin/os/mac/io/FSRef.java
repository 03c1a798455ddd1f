package com.renrilin.os.mac.io;

import com.jniwrapper.Parameter;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;

/**
 * Opaque 80-byte File Manager reference to a file.
 */
public class FSRef extends Structure {

    private final PrimitiveArray hidden = new PrimitiveArray(new byte[80]);

    public FSRef() {
        super.init(new Parameter[] { hidden }, (short) 1);
    }
}
