/*
 * Client-side Java proxy for a COM enumerator of _VSS_OBJECT_PROP records. Each method forwards to
 * a fixed vtable slot of the wrapped native interface through invokeStandardVirtualMethod,
 * wrapping out arguments in Pointer parameters so the native side can write results back into
 * them. Slots 3 to 6 follow the three IUnknown methods and carry next, skip, reset and invokeClone
 * in that order, matching the callback order in IVssEnumObjectVTBL. The overloads of next and
 * invokeClone differ only in whether an out argument is a single structure or a Java array.
 */
package com.renrilin.os.win.vss.com.impl;

import com.renrilin.os.win.vss.com.IVssEnumObject;
import com.renrilin.os.win.vss.com._VSS_OBJECT_PROP;
import com.jniwrapper.ComplexArray;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class IVssEnumObjectImpl extends IUnknownImpl implements IVssEnumObject {
    public static final String INTERFACE_IDENTIFIER = "{AE1C7110-2F60-11D3-8A39-00C04F72D8E3}";
    /**
     * Parsed from the same text as INTERFACE_IDENTIFIER and returned by getIID, so the two strings
     * must stay identical.
     */
    private static final IID _iid = IID.create("{AE1C7110-2F60-11D3-8A39-00C04F72D8E3}");

    public IVssEnumObjectImpl() {
    }

    /**
     * Wraps the same native interface as another proxy; clone relies on this so the copy still
     * refers to one COM object.
     */
    protected IVssEnumObjectImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public IVssEnumObjectImpl(IUnknown that) throws ComException {
        super(that);
    }

    public IVssEnumObjectImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public IVssEnumObjectImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Asks for celt elements: the native side writes them into rgelt and stores the count actually
     * fetched in pceltFetched. A null out argument is sent as PTR_NULL.
     */
    public void next(UInt32 celt, _VSS_OBJECT_PROP rgelt, UInt32 pceltFetched) throws ComException
    {
        invokeStandardVirtualMethod(3, (byte) 2, new Parameter[]{
                celt,
                ( rgelt == null ? PTR_NULL : new Pointer( rgelt ) ),
                ( pceltFetched == null ? PTR_NULL : new Pointer( pceltFetched ) )
            });
    }
    
    public void next(UInt32 celt, _VSS_OBJECT_PROP[] rgelt, UInt32 pceltFetched) throws ComException
    {
        // The array goes out as one contiguous block so consecutive elements can be written, e.g.
        // a celt of 3 needs an array of at least 3.
        PrimitiveArray rgeltArray = new PrimitiveArray( rgelt );
        invokeStandardVirtualMethod(3, (byte) 2, new Parameter[]{
                celt,
                ( rgeltArray == null ? PTR_NULL : new Pointer( rgeltArray ) ),
                ( pceltFetched == null ? PTR_NULL : new Pointer( pceltFetched ) )
            });
    }
    
    public void next(UInt32 celt, _VSS_OBJECT_PROP rgelt, UInt32[] pceltFetched) throws ComException
    {
        // Same call, but the fetched count is written into the first element of the pceltFetched
        // array.
        PrimitiveArray pceltFetchedArray = new PrimitiveArray( pceltFetched );
        invokeStandardVirtualMethod(3, (byte) 2, new Parameter[]{
                celt,
                ( rgelt == null ? PTR_NULL : new Pointer( rgelt ) ),
                ( pceltFetchedArray == null ? PTR_NULL : new Pointer( pceltFetchedArray ) )
            });
    }
    
    public void skip(UInt32 celt) throws ComException
    {
        // Slot 4 advances the enumerator by celt elements without returning them.
        invokeStandardVirtualMethod(4, (byte) 2, new Parameter[]{
                celt
            });
    }
    

    public void reset() throws ComException
    {
        // Slot 5 takes no arguments and rewinds the enumerator.
        invokeStandardVirtualMethod(5, (byte) 2, new Parameter[]{
            });
    }
   
    public void invokeClone(IVssEnumObject ppenum) throws ComException
    {
        // Slot 6 writes a new enumerator interface into ppenum; the cast requires the supplied
        // object to also be a Parameter.
        invokeStandardVirtualMethod(6, (byte) 2, new Parameter[]{
                ( ppenum == null ? PTR_NULL : new Pointer( (Parameter)ppenum ) )
            });
    }

    public void invokeClone(IVssEnumObject[] ppenum) throws ComException
    {
        // The array's runtime type must be a Parameter array, such as IVssEnumObjectImpl[], or
        // this cast fails.
        ComplexArray ppenumArray = new ComplexArray((Parameter[])ppenum);
        invokeStandardVirtualMethod(6, (byte) 2, new Parameter[]{
                ( ppenumArray == null ? PTR_NULL : new Pointer( ppenumArray ) )
            });
    }

    
    public IID getIID() {
        return _iid;
    }

    public Object clone() {
        // Returns a second proxy over the same native interface, not a new enumeration cursor;
        // invokeClone is the call that asks the COM object for one.
        return new IVssEnumObjectImpl(this);
    }
}
