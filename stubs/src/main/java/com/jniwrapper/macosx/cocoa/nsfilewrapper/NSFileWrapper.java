/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 * The Objective-C runtime of macOS is not here, so every message to an object throws
 * UnsatisfiedLinkError.
 */
package com.jniwrapper.macosx.cocoa.nsfilewrapper;

import com.jniwrapper.Bool;
import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.Id;

public class NSFileWrapper extends Id {

    public NSFileWrapper() {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }

    public void initWithPath(String path) {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }

    public Bool isRegularFile() {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }

    public Bool isDirectory() {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }

    public Pointer.Void fileAttributes() {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }
}
