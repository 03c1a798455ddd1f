/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32;

import com.jniwrapper.Pointer;

/**
 * A Windows handle.
 */
public class Handle extends Pointer.Void {
}
