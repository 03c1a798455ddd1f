/*
 * Declares a COM handle for an operation that runs in the background, as handed out through the
 * pAsync parameters of IVssCoordinator. A caller can block on invokeWait, abandon the operation
 * with cancel, or poll it with queryStatus.
 */
package com.renrilin.os.win.vss.com;

import com.jniwrapper.win32.HResult;

public interface IVssAsync extends com.jniwrapper.win32.com.IUnknown {

    public static final String INTERFACE_IDENTIFIER = "{C7B98A22-222D-4E62-B875-1A44980634AF}";

    public void cancel()
        throws com.jniwrapper.win32.com.ComException;

    public void invokeWait()
        throws com.jniwrapper.win32.com.ComException;

    /**
     * The result code and the state are out values the call writes. The overloads differ only in
     * which of them is passed as an array.
     */
    public void queryStatus(com.jniwrapper.win32.HResult phr, com.jniwrapper.Int pAsyncState)
        throws com.jniwrapper.win32.com.ComException;

    public void queryStatus(HResult[] phr, com.jniwrapper.Int pAsyncState)
        throws com.jniwrapper.win32.com.ComException;

    public void queryStatus(com.jniwrapper.win32.HResult phr, com.jniwrapper.Int[] pAsyncState)
        throws com.jniwrapper.win32.com.ComException;
}
