/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 * The Objective-C runtime of macOS is not here, so every message to an object throws
 * UnsatisfiedLinkError.
 */
package com.jniwrapper.macosx.cocoa.nsdictionary;

import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.Id;

public class NSDictionary extends Id {

    public NSDictionary(Pointer.Void object) {
        super(object);
    }

    public long count() {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }

    public Pointer.Void keyEnumerator() {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }

    public long fileSize() {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }

    public long fileHFSCreatorCode() {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }

    public long filePosixPermissions() {
        throw new UnsatisfiedLinkError("Cocoa is not available on this system");
    }
}
