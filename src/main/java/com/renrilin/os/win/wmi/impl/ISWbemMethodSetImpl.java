/*
 * Wraps a COM collection of method entries: get_NewEnum gets an enumerator from slot 7, item looks
 * up one entry by name in slot 8, and getCount reads the size from slot 9. Each call fills a new
 * Java object through a pointer and returns it. The two item overloads reach the same slot and
 * differ only in whether the flags argument is given or sent as an unspecified optional Variant.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemMethod;
import com.renrilin.os.win.wmi.ISWbemMethodSet;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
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

public class ISWbemMethodSetImpl extends IDispatchImpl implements ISWbemMethodSet {
    public static final String INTERFACE_IDENTIFIER = "{C93BA292-D955-11D1-8B09-00600806D9B6}";
    private static final IID _iid = IID.create("{C93BA292-D955-11D1-8B09-00600806D9B6}");

    public ISWbemMethodSetImpl() {
    }

    protected ISWbemMethodSetImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public ISWbemMethodSetImpl(IUnknown that) throws ComException {
        super(that);
    }

    public ISWbemMethodSetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemMethodSetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    //virtual function
    public IUnknown get_NewEnum() throws ComException {
        IUnknownImpl pUnk = new IUnknownImpl();
        Parameter[] pParams =
                {
                        (pUnk == null) ? PTR_NULL : new Pointer(pUnk)
                };
        // The enumerator is returned as a plain IUnknown, and no further interface is queried
        // here.
        invokeStandardVirtualMethod(7, (byte) 2, pParams);

        return (IUnknown) pUnk;
    }

    //virtual function
    public ISWbemMethod item(BStr strName, Int32 iFlags) throws ComException {
        ISWbemMethodImpl objWbemMethod = new ISWbemMethodImpl();
        // The name goes in by value as a Const, then the flags, then the result pointer last,
        // which is the native argument order; reordering these would misbind the arguments.
        Parameter[] pParams =
                {
                        (strName == null) ? PTR_NULL : new Const(strName),
                        iFlags,
                        (objWbemMethod == null) ? PTR_NULL : new Pointer(objWbemMethod)
                };
        invokeStandardVirtualMethod(8, (byte) 2, pParams);

        return (ISWbemMethod) objWbemMethod;
    }

    //virtual function
    public ISWbemMethod item(BStr strName) throws ComException {
        ISWbemMethodImpl objWbemMethod = new ISWbemMethodImpl();
        // This uses the same slot as the two-argument overload, with an unspecified Variant in
        // place of the omitted flags so the native side sees that optional argument as absent.
        Parameter[] pParams =
                {
                        (strName == null) ? PTR_NULL : new Const(strName),
                        Variant.createUnspecifiedParameter(),
                        (objWbemMethod == null) ? PTR_NULL : new Pointer(objWbemMethod)
                };
        invokeStandardVirtualMethod(8, (byte) 2, pParams);

        return (ISWbemMethod) objWbemMethod;
    }

    //virtual function
    public Int32 getCount() throws ComException {
        Int32 iCount = new Int32();
        Parameter[] pParams =
                {
                        (iCount == null) ? PTR_NULL : new Pointer(iCount)
                };
        invokeStandardVirtualMethod(9, (byte) 2, pParams);

        // iCount holds the value the native call wrote; it is an Int32 wrapper, not a Java int.
        return iCount;
    }

    public IID getIID() {
        return _iid;
    }

    /**
     * Builds a new wrapper around this one through the protected IUnknownImpl constructor instead
     * of copying fields.
     */
    public Object clone() {
        return new ISWbemMethodSetImpl(this);
    }
}
