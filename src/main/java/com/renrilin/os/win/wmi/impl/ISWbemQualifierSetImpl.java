package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemQualifier;
import com.renrilin.os.win.wmi.ISWbemQualifierSet;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Automation wrapper for a qualifier collection. The add overloads all call slot 10 and differ
 * only in which optional arguments are left unspecified.
 */
public class ISWbemQualifierSetImpl extends IDispatchImpl implements ISWbemQualifierSet {
    /**
     * Must stay equal to the string given to IID.create below.
     */
    public static final String INTERFACE_IDENTIFIER = "{9B16ED16-D3DF-11D1-8B08-00600806D9B6}";
    private static final IID _iid = IID.create("{9B16ED16-D3DF-11D1-8B08-00600806D9B6}");

    public ISWbemQualifierSetImpl() {
    }

    protected ISWbemQualifierSetImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public ISWbemQualifierSetImpl(IUnknown that) throws ComException {
        super(that);
    }

    public ISWbemQualifierSetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemQualifierSetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * The enumerator is returned as a bare IUnknown for the caller to query further.
     */
    @Override
    public IUnknown get_NewEnum() throws ComException {
        IUnknownImpl pUnk = new IUnknownImpl();
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{(pUnk == null) ? PTR_NULL : new Pointer(
                pUnk)});
        return pUnk;
    }

    @Override
    public ISWbemQualifier item(BStr Name, Int32 iFlags) throws ComException {
        ISWbemQualifierImpl objWbemQualifier = new ISWbemQualifierImpl();
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{
            (Name == null) ? PTR_NULL : new Const(Name), iFlags,
            (objWbemQualifier == null) ? PTR_NULL : new Pointer(objWbemQualifier)});
        return objWbemQualifier;
    }

    @Override
    public ISWbemQualifier item(BStr Name) throws ComException {
        ISWbemQualifierImpl objWbemQualifier = new ISWbemQualifierImpl();
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{
            (Name == null) ? PTR_NULL : new Const(Name),
            Variant.createUnspecifiedParameter(),
            (objWbemQualifier == null) ? PTR_NULL : new Pointer(objWbemQualifier)});
        return objWbemQualifier;
    }

    @Override
    public Int32 getCount() throws ComException {
        // Filled through an out pointer by the native call.
        Int32 iCount = new Int32();
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{(iCount == null) ? PTR_NULL : new Pointer(
                iCount)});
        return iCount;
    }

    @Override
    public ISWbemQualifier add(BStr strName, Variant varVal, VariantBool bPropagatesToSubclass, VariantBool bPropagatesToInstance, VariantBool bIsOverridable, Int32 iFlags) throws ComException {
        ISWbemQualifierImpl objWbemQualifier = new ISWbemQualifierImpl();
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{
            (strName == null) ? PTR_NULL : new Const(strName),
            (varVal == null) ? PTR_NULL : new Pointer.Const(varVal), bPropagatesToSubclass, bPropagatesToInstance,
            bIsOverridable, iFlags, (objWbemQualifier == null) ? PTR_NULL : new Pointer(objWbemQualifier)});
        return objWbemQualifier;
    }

    @Override
    public ISWbemQualifier add(BStr strName, Variant varVal, Variant[] optParams2) throws ComException {
        ISWbemQualifierImpl objWbemQualifier = new ISWbemQualifierImpl();
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{
            (strName == null) ? PTR_NULL : new Const(strName),
            (varVal == null) ? PTR_NULL : new Pointer.Const(varVal),
            ((optParams2 != null) && (optParams2.length > 0)) ? optParams2[0] : Variant.createUnspecifiedParameter(),
            ((optParams2 != null) && (optParams2.length > 1)) ? optParams2[1] : Variant.createUnspecifiedParameter(),
            ((optParams2 != null) && (optParams2.length > 2)) ? optParams2[2] : Variant.createUnspecifiedParameter(),
            ((optParams2 != null) && (optParams2.length > 3)) ? optParams2[3] : Variant.createUnspecifiedParameter(),
            (objWbemQualifier == null) ? PTR_NULL : new Pointer(objWbemQualifier)});
        return objWbemQualifier;
    }

    @Override
    public ISWbemQualifier add(BStr strName, Variant varVal) throws ComException {
        ISWbemQualifierImpl objWbemQualifier = new ISWbemQualifierImpl();
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{
            (strName == null) ? PTR_NULL : new Const(strName),
            (varVal == null) ? PTR_NULL : new Pointer.Const(varVal),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            (objWbemQualifier == null) ? PTR_NULL : new Pointer(objWbemQualifier)});
        return objWbemQualifier;
    }

    @Override
    public void remove(BStr strName, Int32 iFlags) throws ComException {
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{
            (strName == null) ? PTR_NULL : new Const(strName), iFlags});
    }

    @Override
    public void remove(BStr strName) throws ComException {
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{
            (strName == null) ? PTR_NULL : new Const(strName),
            Variant.createUnspecifiedParameter()});
    }

    public IID getIID() {
        return _iid;
    }

    /**
     * Wraps the same native collection.
     */
    @Override
    public Object clone() {
        return new ISWbemQualifierSetImpl(this);
    }
}
