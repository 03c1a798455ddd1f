/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com.impl;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * A COM interface pointer; creating an object and calling through it need native code, so this
 * stand-in only ever holds NULL.
 */
public class IUnknownImpl extends Parameter implements IUnknown {

    private static final IID IID_IUNKNOWN = IID.create("{00000000-0000-0000-C000-000000000046}");

    /**
     * A NULL pointer, passed where an optional argument is left out.
     */
    protected static final Parameter PTR_NULL = new Pointer(null, true);

    /**
     * A NULL interface pointer, to be filled by a call.
     */
    public IUnknownImpl() {
    }

    /**
     * Another pointer to the same object.
     */
    public IUnknownImpl(IUnknown that) throws ComException {
    }

    /**
     * Creates a COM object of the class, which needs native code.
     */
    public IUnknownImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        this(clsid, null, dwClsContext);
    }

    public IUnknownImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        throw new UnsatisfiedLinkError("COM is not available on this system: " + clsid);
    }

    public IID getIID() {
        return IID_IUNKNOWN;
    }

    public void queryInterface(IID iid, IUnknown result) throws ComException {
        throw new UnsatisfiedLinkError("COM is not available on this system");
    }

    /**
     * Calls the method in the slot of the object's virtual table.
     */
    protected void invokeStandardVirtualMethod(int slot, byte callingConvention, Parameter[] parameters) throws ComException {
        throw new UnsatisfiedLinkError("COM is not available on this system");
    }

    @Override
    public int getLength() {
        return 8;
    }

    @Override
    public Object clone() {
        return new IUnknownImpl(this);
    }
}
