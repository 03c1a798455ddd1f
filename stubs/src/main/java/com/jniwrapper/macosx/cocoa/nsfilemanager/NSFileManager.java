/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 * The Objective-C runtime of macOS is not here, so every message to an object throws
 * UnsatisfiedLinkError.
 */
package com.jniwrapper.macosx.cocoa.nsfilemanager;

import com.jniwrapper.Bool;
import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.Id;

public class NSFileManager extends Id {

    public NSFileManager() {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }

    public Bool fileExistsAtPath(String path) {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }

    public Pointer.Void fileSystemAttributesAtPath(String path) {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }

    public Pointer.Void fileAttributesAtPath_traverseLink(String path, boolean traverseLink) {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }
}
