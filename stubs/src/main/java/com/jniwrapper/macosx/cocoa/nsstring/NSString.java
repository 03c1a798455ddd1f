/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 * The Objective-C runtime of macOS is not here, so every message to an object throws
 * UnsatisfiedLinkError.
 */
package com.jniwrapper.macosx.cocoa.nsstring;

import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.Id;

public class NSString extends Id {

    public NSString(Pointer.Void object) {
        super(object);
    }

    public String UTF8String() {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }
}
