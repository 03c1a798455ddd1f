/*
 * Forwards calls to the native object's methods at slots 3 to 5, which follow IUnknown's three
 * slots. cancel and invokeWait pass no arguments. queryStatus passes the addresses of its HResult
 * and Int holders so the native method can write into them, and sends PTR_NULL for a null holder.
 * Each array overload of queryStatus wraps one of the two holders in a PrimitiveArray and passes
 * that block's address instead, sharing slot 5 with the plain form.
 */
package com.renrilin.os.win.vss.com.impl;

import com.renrilin.os.win.vss.com.IVssAsync;
import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Implementation of the <code>IVssAsync</code> interface. 
 */
public class IVssAsyncImpl extends IUnknownImpl implements IVssAsync {

    public static final String INTERFACE_IDENTIFIER = "{C7B98A22-222D-4E62-B875-1A44980634AF}";
    /**
     * Built once from INTERFACE_IDENTIFIER at class load; getIID returns this shared object.
     */
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    public IVssAsyncImpl() {

    }

    protected IVssAsyncImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public IVssAsyncImpl(IUnknown that) throws ComException {
        super(that);
    }

    public IVssAsyncImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public IVssAsyncImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    public void cancel() throws ComException {
        // Slot 3, with an empty argument array.
        invokeStandardVirtualMethod(3, (byte)2, new Parameter[] {});
    }

    public void invokeWait() throws ComException {
        // Slot 4, also argument-free; it differs from cancel only in the slot index.
        invokeStandardVirtualMethod(4, (byte)2, new Parameter[] {});
    }

    public void queryStatus(HResult pHrResult, Int pReserved) throws ComException {
        // Each holder is passed by address, so after the call it holds whatever the native method
        // stored.
        invokeStandardVirtualMethod(5, (byte)2, new Parameter[] {pHrResult == null ? PTR_NULL : new Pointer(pHrResult), pReserved == null ? PTR_NULL : new Pointer(pReserved)});
    }

    public void queryStatus(HResult[] pHrResult, Int pReserved) throws ComException {
        // Only the first argument takes the array form here, and pReserved stays a single holder.
        // The array's address lands in the same position the single holder would use.
        PrimitiveArray pHrResultArray = new PrimitiveArray(pHrResult);
        
        invokeStandardVirtualMethod(5, (byte)2, new Parameter[] {pHrResultArray == null ? PTR_NULL : new Pointer(pHrResultArray), pReserved == null ? PTR_NULL : new Pointer(pReserved)});
    }

    public void queryStatus(HResult pHrResult, Int[] pReserved) throws ComException {
        // Mirror of the overload above: pReserved is the array here, and pHrResult stays a single
        // holder.
        PrimitiveArray pReservedArray = new PrimitiveArray(pReserved);
        
        invokeStandardVirtualMethod(5, (byte)2, new Parameter[] {pHrResult == null ? PTR_NULL : new Pointer(pHrResult), pReservedArray == null ? PTR_NULL : new Pointer(pReservedArray)});
    }

    public IID getIID() {
        return _iid;
    }

    public Object clone() {
        // The copy is built through the protected constructor from this wrapper.
        return new IVssAsyncImpl(this);
    }


}
