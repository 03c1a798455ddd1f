/*
 * Wraps a COM dispatch interface that describes one method: each getter calls a fixed vtable slot,
 * 7 through 11, and passes a freshly made Java object by pointer. The native side fills that
 * object in, and the getter returns it. Slots below 7 belong to IUnknown and IDispatch, which is
 * why numbering starts at 7. The parameter getters return ISWbemObjectImpl wrappers and the
 * qualifier getter returns an ISWbemQualifierSetImpl, so a caller can walk from a method to its
 * argument shapes and metadata.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemMethod;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemQualifierSet;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemMethodImpl extends IDispatchImpl implements ISWbemMethod {
    /**
     * Must match the string parsed into _iid below, because the identifier is written twice; if
     * one changes and not the other, getIID disagrees with this public constant.
     */
    public static final String INTERFACE_IDENTIFIER = "{422E8E90-D955-11D1-8B09-00600806D9B6}";
    private static final IID _iid = IID.create("{422E8E90-D955-11D1-8B09-00600806D9B6}");

    public ISWbemMethodImpl() {
    }

    /**
     * clone uses this to build a second wrapper over the same underlying interface.
     */
    protected ISWbemMethodImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public ISWbemMethodImpl(IUnknown that) throws ComException {
        super(that);
    }

    public ISWbemMethodImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemMethodImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    //virtual function
    public BStr getName() throws ComException {
        BStr strName = new BStr();
        Parameter[] pParams =
                {
                        (strName == null) ? PTR_NULL : new Pointer(strName)
                };
        // Slot 7 is the first entry after the three IUnknown and four IDispatch entries. The
        // callee writes the name into strName through the pointer, and a failing call raises
        // ComException before anything is returned.
        invokeStandardVirtualMethod(7, (byte) 2, pParams);

        return strName;
    }

    //virtual function
    public BStr getOrigin() throws ComException {
        BStr strOrigin = new BStr();
        Parameter[] pParams =
                {
                        (strOrigin == null) ? PTR_NULL : new Pointer(strOrigin)
                };
        invokeStandardVirtualMethod(8, (byte) 2, pParams);

        return strOrigin;
    }

    //virtual function
    public ISWbemObject getInParameters() throws ComException {
        ISWbemObjectImpl objWbemInParameters = new ISWbemObjectImpl();
        Parameter[] pParams =
                {
                        (objWbemInParameters == null) ? PTR_NULL : new Pointer(objWbemInParameters)
                };
        // The empty wrapper becomes bound only when the callee writes an interface pointer into
        // it, so the returned object is usable only after this call succeeds.
        invokeStandardVirtualMethod(9, (byte) 2, pParams);

        return (ISWbemObject) objWbemInParameters;
    }

    //virtual function
    public ISWbemObject getOutParameters() throws ComException {
        ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        Parameter[] pParams =
                {
                        (objWbemOutParameters == null) ? PTR_NULL : new Pointer(objWbemOutParameters)
                };
        invokeStandardVirtualMethod(10, (byte) 2, pParams);

        return (ISWbemObject) objWbemOutParameters;
    }

    //virtual function
    public ISWbemQualifierSet getQualifiers_() throws ComException {
        ISWbemQualifierSetImpl objWbemQualifierSet = new ISWbemQualifierSetImpl();
        Parameter[] pParams =
                {
                        (objWbemQualifierSet == null) ? PTR_NULL : new Pointer(objWbemQualifierSet)
                };
        // Slot 11 fills a fresh qualifier-set wrapper the same way, and the cast only narrows the
        // declared type.
        invokeStandardVirtualMethod(11, (byte) 2, pParams);

        return (ISWbemQualifierSet) objWbemQualifierSet;
    }

    public IID getIID() {
        return _iid;
    }

    public Object clone() {
        return new ISWbemMethodImpl(this);
    }
}
