/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.com.IUnknown;

/**
 * A COM interface that can also be called by name (OLE Automation).
 */
public interface IDispatch extends IUnknown {
}
