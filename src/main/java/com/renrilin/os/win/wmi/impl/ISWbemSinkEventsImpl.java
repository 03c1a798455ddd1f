/*
 * Java-side COM client wrapper for an automation interface that adds no methods of its own beyond
 * IDispatch, so calls go through the inherited dispatch code and getIID reports the fixed
 * interface ID held in a static field.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemSinkEvents;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemSinkEventsImpl extends IDispatchImpl
        implements ISWbemSinkEvents {
    public static final String INTERFACE_IDENTIFIER = "{75718CA0-F029-11D1-A1AC-00C04FB6C223}";
    /**
     * Parsed from the same GUID text as INTERFACE_IDENTIFIER, so the two strings must be kept
     * identical.
     */
    private static final IID _iid = IID.create("{75718CA0-F029-11D1-A1AC-00C04FB6C223}");

    public ISWbemSinkEventsImpl() {
    }

    protected ISWbemSinkEventsImpl(IUnknownImpl that)
            throws ComException {
        super(that);
    }

    public ISWbemSinkEventsImpl(IUnknown that)
            throws ComException {
        super(that);
    }

    public ISWbemSinkEventsImpl(CLSID clsid, ClsCtx dwClsContext)
            throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemSinkEventsImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext)
            throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    public IID getIID() {
        return _iid;
    }

    @Override
    public Object clone() {
        // Builds the copy through the protected IUnknownImpl constructor above, passing this
        // wrapper as the source.
        return new ISWbemSinkEventsImpl(this);
    }
}
