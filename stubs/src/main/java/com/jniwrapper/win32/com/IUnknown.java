/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com;

import com.jniwrapper.win32.com.types.IID;

/**
 * A COM interface pointer.
 */
public interface IUnknown {

    /**
     * Asks the object for the interface with the IID, filling result with it.
     */
    void queryInterface(IID iid, IUnknown result) throws ComException;
}
