/*
 * Wraps a single name-value pair from a COM collection: slot 7 reads the value into a new Variant,
 * slot 8 writes a value, and slot 9 reads the name. The reads return objects the native side fills
 * through a pointer. The write passes the caller's Variant through a const pointer and returns
 * nothing.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemNamedValue;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemNamedValueImpl extends IDispatchImpl implements ISWbemNamedValue {
    public static final String INTERFACE_IDENTIFIER = "{76A64164-CB41-11D1-8B02-00600806D9B6}";
    private static final IID _iid = IID.create("{76A64164-CB41-11D1-8B02-00600806D9B6}");

    public ISWbemNamedValueImpl() {
    }

    protected ISWbemNamedValueImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public ISWbemNamedValueImpl(IUnknown that) throws ComException {
        super(that);
    }

    public ISWbemNamedValueImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemNamedValueImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    //virtual function
    public Variant getValue() throws ComException {
        Variant varValue = new Variant();
        Parameter[] pParams =
                {
                        (varValue == null) ? PTR_NULL : new Pointer(varValue)
                };
        // The native call overwrites varValue through the pointer, so the caller gets a new
        // Variant on each call rather than a shared one.
        invokeStandardVirtualMethod(7, (byte) 2, pParams);

        return varValue;
    }

    //virtual function
    public void setValue(Variant varValue) throws ComException {
        // A null varValue is sent as a null pointer instead of being wrapped, and the const
        // pointer marks the Variant as input only.
        Parameter[] pParams =
                {
                        (varValue == null) ? PTR_NULL : new Pointer.Const(varValue)
                };
        invokeStandardVirtualMethod(8, (byte) 2, pParams);
    }

    //virtual function
    public BStr getName() throws ComException {
        BStr strName = new BStr();
        Parameter[] pParams =
                {
                        (strName == null) ? PTR_NULL : new Pointer(strName)
                };
        // The name uses slot 9 because the value getter and setter take slots 7 and 8.
        invokeStandardVirtualMethod(9, (byte) 2, pParams);

        return strName;
    }

    public IID getIID() {
        return _iid;
    }

    public Object clone() {
        return new ISWbemNamedValueImpl(this);
    }
}
