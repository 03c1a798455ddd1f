/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 * The Objective-C runtime of macOS is not here, so every message to an object throws
 * UnsatisfiedLinkError.
 */
package com.jniwrapper.macosx.cocoa.mactypes;

import com.jniwrapper.Int32;

public class SInt32 extends Int32 {
}
