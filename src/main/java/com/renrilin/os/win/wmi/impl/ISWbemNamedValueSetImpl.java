/*
 * Wraps a COM collection of named values: entries are enumerated in slot 7, looked up in 8,
 * counted in 9, added in 10, removed in 11, copied in 12 and cleared in 13. Each Java method
 * builds its argument array in native order, adds a pointer to a fresh result object when the slot
 * returns one, and invokes the slot. Overloads without a flags argument send an unspecified
 * Variant in its place, so both forms reach the same slot. add returns the ISWbemNamedValueImpl
 * that the native side fills in.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemNamedValue;
import com.renrilin.os.win.wmi.ISWbemNamedValueSet;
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

public class ISWbemNamedValueSetImpl extends IDispatchImpl implements ISWbemNamedValueSet {
    public static final String INTERFACE_IDENTIFIER = "{CF2376EA-CE8C-11D1-8B05-00600806D9B6}";
    private static final IID _iid = IID.create("{CF2376EA-CE8C-11D1-8B05-00600806D9B6}");

    public ISWbemNamedValueSetImpl() {
    }

    protected ISWbemNamedValueSetImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public ISWbemNamedValueSetImpl(IUnknown that) throws ComException {
        super(that);
    }

    public ISWbemNamedValueSetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemNamedValueSetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    //virtual function
    public IUnknown get_NewEnum() throws ComException {
        IUnknownImpl pUnk = new IUnknownImpl();
        Parameter[] pParams =
                {
                        (pUnk == null) ? PTR_NULL : new Pointer(pUnk)
                };
        // The enumerator comes back as a plain IUnknown with no further interface queried.
        invokeStandardVirtualMethod(7, (byte) 2, pParams);

        return (IUnknown) pUnk;
    }

    //virtual function
    public ISWbemNamedValue item(BStr strName, Int32 iFlags) throws ComException {
        ISWbemNamedValueImpl objWbemNamedValue = new ISWbemNamedValueImpl();
        // The argument order is name, flags, result pointer, and the result wrapper stays empty
        // unless the call succeeds.
        Parameter[] pParams =
                {
                        (strName == null) ? PTR_NULL : new Const(strName),
                        iFlags,
                        (objWbemNamedValue == null) ? PTR_NULL : new Pointer(objWbemNamedValue)
                };
        invokeStandardVirtualMethod(8, (byte) 2, pParams);

        return (ISWbemNamedValue) objWbemNamedValue;
    }

    //virtual function
    public ISWbemNamedValue item(BStr strName) throws ComException {
        ISWbemNamedValueImpl objWbemNamedValue = new ISWbemNamedValueImpl();
        Parameter[] pParams =
                {
                        (strName == null) ? PTR_NULL : new Const(strName),
                        Variant.createUnspecifiedParameter(),
                        (objWbemNamedValue == null) ? PTR_NULL : new Pointer(objWbemNamedValue)
                };
        invokeStandardVirtualMethod(8, (byte) 2, pParams);

        return (ISWbemNamedValue) objWbemNamedValue;
    }

    //virtual function
    public Int32 getCount() throws ComException {
        Int32 iCount = new Int32();
        Parameter[] pParams =
                {
                        (iCount == null) ? PTR_NULL : new Pointer(iCount)
                };
        invokeStandardVirtualMethod(9, (byte) 2, pParams);

        return iCount;
    }

    //virtual function
    public ISWbemNamedValue add(BStr strName, Variant varValue, Int32 iFlags) throws ComException {
        ISWbemNamedValueImpl objWbemNamedValue = new ISWbemNamedValueImpl();
        // The value goes through a const pointer, so it is treated as input only; a null Variant
        // becomes a null pointer, and the result pointer must stay last.
        Parameter[] pParams =
                {
                        (strName == null) ? PTR_NULL : new Const(strName),
                        (varValue == null) ? PTR_NULL : new Pointer.Const(varValue),
                        iFlags,
                        (objWbemNamedValue == null) ? PTR_NULL : new Pointer(objWbemNamedValue)
                };
        invokeStandardVirtualMethod(10, (byte) 2, pParams);

        return (ISWbemNamedValue) objWbemNamedValue;
    }

    //virtual function
    public ISWbemNamedValue add(BStr strName, Variant varValue) throws ComException {
        ISWbemNamedValueImpl objWbemNamedValue = new ISWbemNamedValueImpl();
        // For example, add(name, v) sends four parameters (name, v, an unspecified Variant and the
        // result pointer), the same shape as add(name, v, flags).
        Parameter[] pParams =
                {
                        (strName == null) ? PTR_NULL : new Const(strName),
                        (varValue == null) ? PTR_NULL : new Pointer.Const(varValue),
                        Variant.createUnspecifiedParameter(),
                        (objWbemNamedValue == null) ? PTR_NULL : new Pointer(objWbemNamedValue)
                };
        invokeStandardVirtualMethod(10, (byte) 2, pParams);

        return (ISWbemNamedValue) objWbemNamedValue;
    }

    //virtual function
    public void remove(BStr strName, Int32 iFlags) throws ComException {
        // There is no result pointer because the slot takes only the name and the flags, so the
        // only possible outcome besides success is a ComException.
        Parameter[] pParams =
                {
                        (strName == null) ? PTR_NULL : new Const(strName),
                        iFlags
                };
        invokeStandardVirtualMethod(11, (byte) 2, pParams);
    }

    //virtual function
    public void remove(BStr strName) throws ComException {
        // The omitted flags travel as an unspecified Variant, as in the single-argument item.
        Parameter[] pParams =
                {
                        (strName == null) ? PTR_NULL : new Const(strName),
                        Variant.createUnspecifiedParameter()
                };
        invokeStandardVirtualMethod(11, (byte) 2, pParams);
    }

    //virtual function
    public ISWbemNamedValueSet invokeClone() throws ComException {
        ISWbemNamedValueSetImpl objWbemNamedValueSet = new ISWbemNamedValueSetImpl();
        Parameter[] pParams =
                {
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Pointer(objWbemNamedValueSet)
                };
        // Slot 12 makes the copy on the native side and fills a fresh set wrapper with it; this is
        // not the same as the Java clone below.
        invokeStandardVirtualMethod(12, (byte) 2, pParams);

        return (ISWbemNamedValueSet) objWbemNamedValueSet;
    }

    //virtual function
    public void deleteAll() throws ComException {
        // An empty array still makes the call, because slot 13 takes no arguments beyond the
        // interface itself.
        Parameter[] pParams =
                {

                };
        invokeStandardVirtualMethod(13, (byte) 2, pParams);
    }

    public IID getIID() {
        return _iid;
    }

    /**
     * Wraps this same native collection again rather than copying its entries; invokeClone asks
     * the native side for a copy.
     */
    public Object clone() {
        return new ISWbemNamedValueSetImpl(this);
    }
}
