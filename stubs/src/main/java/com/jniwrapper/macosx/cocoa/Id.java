/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 * The Objective-C runtime of macOS is not here, so every message to an object throws
 * UnsatisfiedLinkError.
 */
package com.jniwrapper.macosx.cocoa;

import com.jniwrapper.Pointer;

/**
 * A pointer to an Objective-C object; 0 is nil.
 */
public class Id extends Pointer.Void {

    public Id() {
    }

    public Id(Pointer.Void object) {
        setValue(object.getValue());
    }
}
