/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Int16;

/**
 * An OLE Automation boolean: -1 for true, 0 for false.
 */
public class VariantBool extends Int16 {
}
