/*
 * COM client wrapper for an automation interface whose one added method, cancel, is reached by
 * vtable slot rather than by dispatch name, with construction and the interface ID following the
 * usual IDispatchImpl pattern.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemSink;
import com.jniwrapper.Parameter;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemSinkImpl extends IDispatchImpl
        implements ISWbemSink {
    public static final String INTERFACE_IDENTIFIER = "{75718C9F-F029-11D1-A1AC-00C04FB6C223}";
    /**
     * Built from the same GUID string as INTERFACE_IDENTIFIER, so any edit must change both
     * together.
     */
    private static final IID _iid = IID.create("{75718C9F-F029-11D1-A1AC-00C04FB6C223}");

    public ISWbemSinkImpl() {
    }

    protected ISWbemSinkImpl(IUnknownImpl that)
            throws ComException {
        super(that);
    }

    public ISWbemSinkImpl(IUnknown that)
            throws ComException {
        super(that);
    }

    public ISWbemSinkImpl(CLSID clsid, ClsCtx dwClsContext)
            throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemSinkImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext)
            throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    @Override
    public void cancel()
            throws ComException {
        // Calls the entry at slot index 7, the first one past the seven inherited IUnknown and
        // IDispatch entries, and passes no arguments.
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[0]);
    }

    public IID getIID() {
        return _iid;
    }

    @Override
    public Object clone() {
        return new ISWbemSinkImpl(this);
    }
}
