/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.automation.impl;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;

public class IDispatchImpl extends IUnknownImpl implements IDispatch {

    public IDispatchImpl() {
    }

    public IDispatchImpl(IUnknown that) throws ComException {
        super(that);
    }

    public IDispatchImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public IDispatchImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }
}
