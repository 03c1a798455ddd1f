/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32;

import com.jniwrapper.Int32;

/**
 * The 32-bit result code of a COM call; negative values are failures.
 */
public class HResult extends Int32 {
}
