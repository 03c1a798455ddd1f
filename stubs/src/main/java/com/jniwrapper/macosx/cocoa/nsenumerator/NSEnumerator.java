/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 * The Objective-C runtime of macOS is not here, so every message to an object throws
 * UnsatisfiedLinkError.
 */
package com.jniwrapper.macosx.cocoa.nsenumerator;

import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.Id;

public class NSEnumerator extends Id {

    public NSEnumerator(Pointer.Void object) {
        super(object);
    }

    public Id nextObject() {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }
}
