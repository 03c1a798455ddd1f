package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemProperty;
import com.renrilin.os.win.wmi.ISWbemPropertySet;
import com.renrilin.os.win.wmi.WbemCimtypeEnum;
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
 * Automation wrapper for a WMI property collection. Overloads of one method share a vtable slot
 * and pass unspecified Variants for the optional arguments they omit.
 */
public class ISWbemPropertySetImpl extends IDispatchImpl implements ISWbemPropertySet {
    /**
     * Must stay equal to the string given to IID.create below.
     */
    public static final String INTERFACE_IDENTIFIER = "{DEA0A7B2-D4BA-11D1-8B09-00600806D9B6}";
    private static final IID _iid = IID.create("{DEA0A7B2-D4BA-11D1-8B09-00600806D9B6}");

    public ISWbemPropertySetImpl() {
    }

    protected ISWbemPropertySetImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public ISWbemPropertySetImpl(IUnknown that) throws ComException {
        super(that);
    }

    public ISWbemPropertySetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemPropertySetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Returns the collection's enumerator as a bare IUnknown. The caller queries it for the
     * enumeration interface.
     */
    @Override
    public IUnknown get_NewEnum() throws ComException {
        IUnknownImpl pUnk = new IUnknownImpl();
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{(pUnk == null) ? PTR_NULL : new Pointer(
                pUnk)});
        return pUnk;
    }

    @Override
    public ISWbemProperty item(BStr strName, Int32 iFlags) throws ComException {
        ISWbemPropertyImpl objWbemProperty = new ISWbemPropertyImpl();
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{
            (strName == null) ? PTR_NULL : new Const(strName), iFlags,
            (objWbemProperty == null) ? PTR_NULL : new Pointer(objWbemProperty)});
        return objWbemProperty;
    }

    @Override
    public ISWbemProperty item(BStr strName) throws ComException {
        ISWbemPropertyImpl objWbemProperty = new ISWbemPropertyImpl();
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{
            (strName == null) ? PTR_NULL : new Const(strName),
            Variant.createUnspecifiedParameter(),
            (objWbemProperty == null) ? PTR_NULL : new Pointer(objWbemProperty)});
        return objWbemProperty;
    }

    @Override
    public Int32 getCount() throws ComException {
        // The count arrives through an out pointer, not as a return value.
        Int32 iCount = new Int32();
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{(iCount == null) ? PTR_NULL : new Pointer(
                iCount)});
        return iCount;
    }

    @Override
    public ISWbemProperty add(BStr strName, WbemCimtypeEnum iCimType, VariantBool bIsArray, Int32 iFlags)
            throws ComException {
        ISWbemPropertyImpl objWbemProperty = new ISWbemPropertyImpl();
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{
            (strName == null) ? PTR_NULL : new Const(strName), iCimType, bIsArray, iFlags,
            (objWbemProperty == null) ? PTR_NULL : new Pointer(objWbemProperty)});
        return objWbemProperty;
    }

    @Override
    public ISWbemProperty add(BStr strName, WbemCimtypeEnum iCimType, Variant[] optParams2) throws ComException {
        ISWbemPropertyImpl objWbemProperty = new ISWbemPropertyImpl();
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{
            (strName == null) ? PTR_NULL : new Const(strName),
            iCimType,
            ((optParams2 != null) && (optParams2.length > 0)) ? optParams2[0] : Variant.createUnspecifiedParameter(),
            ((optParams2 != null) && (optParams2.length > 1)) ? optParams2[1] : Variant.createUnspecifiedParameter(),
            (objWbemProperty == null) ? PTR_NULL : new Pointer(objWbemProperty)});
        return objWbemProperty;
    }

    @Override
    public ISWbemProperty add(BStr strName, WbemCimtypeEnum iCimType) throws ComException {
        ISWbemPropertyImpl objWbemProperty = new ISWbemPropertyImpl();
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{
            (strName == null) ? PTR_NULL : new Const(strName),
            iCimType,
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            (objWbemProperty == null) ? PTR_NULL : new Pointer(objWbemProperty)});
        return objWbemProperty;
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
        return new ISWbemPropertySetImpl(this);
    }
}
