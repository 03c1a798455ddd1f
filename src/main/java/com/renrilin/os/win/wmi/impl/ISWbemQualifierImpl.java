package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemQualifier;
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
 * Automation wrapper for one WMI qualifier. Getters fill a fresh holder through an out pointer.
 * Setters pass their value directly.
 */
public class ISWbemQualifierImpl extends IDispatchImpl implements ISWbemQualifier {
    /**
     * Must stay equal to the string given to IID.create below.
     */
    public static final String INTERFACE_IDENTIFIER = "{79B05932-D3B7-11D1-8B06-00600806D9B6}";
    private static final IID _iid = IID.create("{79B05932-D3B7-11D1-8B06-00600806D9B6}");

    public ISWbemQualifierImpl() {
    }

    protected ISWbemQualifierImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public ISWbemQualifierImpl(IUnknown that) throws ComException {
        super(that);
    }

    public ISWbemQualifierImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemQualifierImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Slot 7 is the first slot after the inherited IUnknown and IDispatch methods.
     */
    @Override
    public Variant getValue() throws ComException {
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
    public VariantBool getPropagatesToSubclass() throws ComException {
        VariantBool bPropagatesToSubclass = new VariantBool();
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{
            (bPropagatesToSubclass == null) ? PTR_NULL : new Pointer(bPropagatesToSubclass)});
        return bPropagatesToSubclass;
    }

    /**
     * The VariantBool is passed by value, not through a pointer, and there is no null handling.
     * Slot 12 immediately follows its getter at slot 11.
     */
    @Override
    public void setPropagatesToSubclass(VariantBool bPropagatesToSubclass) throws ComException {
        invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{bPropagatesToSubclass});
    }

    @Override
    public VariantBool getPropagatesToInstance() throws ComException {
        VariantBool bPropagatesToInstance = new VariantBool();
        invokeStandardVirtualMethod(13, (byte) 2, new Parameter[]{
            (bPropagatesToInstance == null) ? PTR_NULL : new Pointer(bPropagatesToInstance)});
        return bPropagatesToInstance;
    }

    @Override
    public void setPropagatesToInstance(VariantBool bPropagatesToInstance) throws ComException {
        invokeStandardVirtualMethod(14, (byte) 2, new Parameter[]{bPropagatesToInstance});
    }

    @Override
    public VariantBool getIsOverridable() throws ComException {
        VariantBool bIsOverridable = new VariantBool();
        invokeStandardVirtualMethod(15, (byte) 2, new Parameter[]{
            (bIsOverridable == null) ? PTR_NULL : new Pointer(bIsOverridable)});
        return bIsOverridable;
    }

    @Override
    public void setIsOverridable(VariantBool bIsOverridable) throws ComException {
        invokeStandardVirtualMethod(16, (byte) 2, new Parameter[]{bIsOverridable});
    }

    @Override
    public VariantBool getIsAmended() throws ComException {
        VariantBool bIsAmended = new VariantBool();
        invokeStandardVirtualMethod(17, (byte) 2, new Parameter[]{(bIsAmended == null) ? PTR_NULL : new Pointer(
                bIsAmended)});
        return bIsAmended;
    }

    public IID getIID() {
        return _iid;
    }

    /**
     * Wraps the same native qualifier.
     */
    @Override
    public Object clone() {
        return new ISWbemQualifierImpl(this);
    }
}
