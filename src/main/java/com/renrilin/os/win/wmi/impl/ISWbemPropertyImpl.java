package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemProperty;
import com.renrilin.os.win.wmi.ISWbemQualifierSet;
import com.renrilin.os.win.wmi.WbemCimtypeEnum;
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
 * Automation wrapper for one WMI property. Each accessor calls a slot of the native interface's
 * vtable by index, so indices must follow the interface's method order.
 */
public class ISWbemPropertyImpl extends IDispatchImpl implements ISWbemProperty {
    /**
     * Must stay equal to the string given to IID.create below, since getIID reports _iid.
     */
    public static final String INTERFACE_IDENTIFIER = "{1A388F98-D4BA-11D1-8B09-00600806D9B6}";
    private static final IID _iid = IID.create("{1A388F98-D4BA-11D1-8B09-00600806D9B6}");

    public ISWbemPropertyImpl() {
    }

    /**
     * Used by clone to wrap the same underlying interface.
     */
    protected ISWbemPropertyImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public ISWbemPropertyImpl(IUnknown that) throws ComException {
        super(that);
    }

    public ISWbemPropertyImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemPropertyImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Slots 0 to 6 belong to IUnknown (3) and IDispatch (4), so this interface's own methods begin
     * at slot 7.
     */
    @Override
    public Variant getValue() throws ComException {
        // An empty Variant is passed by pointer as an out parameter and is filled in by the native
        // call.
        Variant varValue = new Variant();
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{(varValue == null) ? PTR_NULL : new Pointer(
                varValue)});
        return varValue;
    }

    @Override
    public void setValue(Variant varValue) throws ComException {
        invokeStandardVirtualMethod(8, (byte) 2,
                new Parameter[]{(varValue == null) ? PTR_NULL : new Pointer.Const(varValue)});
    }

    @Override
    public BStr getName() throws ComException {
        // Out parameter. The native side fills the string before it is returned.
        BStr strName = new BStr();
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{(strName == null) ? PTR_NULL : new Pointer(
                strName)});
        return strName;
    }

    @Override
    public VariantBool getIsLocal() throws ComException {
        VariantBool bIsLocal = new VariantBool();
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{(bIsLocal == null) ? PTR_NULL : new Pointer(
                bIsLocal)});
        return bIsLocal;
    }

    @Override
    public BStr getOrigin() throws ComException {
        BStr strOrigin = new BStr();
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{(strOrigin == null) ? PTR_NULL : new Pointer(
                strOrigin)});
        return strOrigin;
    }

    @Override
    public WbemCimtypeEnum getCIMType() throws ComException {
        WbemCimtypeEnum iCimType = new WbemCimtypeEnum();
        invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{(iCimType == null) ? PTR_NULL : new Pointer(
                iCimType)});
        return iCimType;
    }

    @Override
    public ISWbemQualifierSet getQualifiers_() throws ComException {
        // An unbound wrapper whose interface pointer is written by the native call.
        ISWbemQualifierSetImpl objWbemQualifierSet = new ISWbemQualifierSetImpl();
        invokeStandardVirtualMethod(13, (byte) 2, new Parameter[]{(objWbemQualifierSet == null) ? PTR_NULL : new Pointer(
                objWbemQualifierSet)});
        return objWbemQualifierSet;
    }

    @Override
    public VariantBool getIsArray() throws ComException {
        VariantBool bIsArray = new VariantBool();
        invokeStandardVirtualMethod(14, (byte) 2, new Parameter[]{(bIsArray == null) ? PTR_NULL : new Pointer(
                bIsArray)});
        return bIsArray;
    }

    public IID getIID() {
        return _iid;
    }

    /**
     * The copy wraps the same native property and does not duplicate it.
     */
    @Override
    public Object clone() {
        return new ISWbemPropertyImpl(this);
    }
}
