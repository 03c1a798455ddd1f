/*
 * Wraps a native COM object and sends each Java call to one slot of its virtual method table,
 * using invokeStandardVirtualMethod inherited from IUnknownImpl. Slots 3 to 6 follow IUnknown's
 * three slots, in declaration order. Strings go as read-only pointers, GUIDs and the provider type
 * go by value, and the enumerator out-parameter goes by its address so the native method can fill
 * it. A null string or holder is sent as PTR_NULL.
 */
package com.renrilin.os.win.vss.com.impl;

import com.renrilin.os.win.vss.com.IVssAdmin;
import com.renrilin.os.win.vss.com.IVssEnumObject;
import com.renrilin.os.win.vss.com._VSS_PROVIDER_TYPE;
import com.jniwrapper.ComplexArray;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;
import com.jniwrapper.win32.com.types.IID;

/**
 * Implementation of the <code>IVssAdmin</code> interface. 
 */
public class IVssAdminImpl extends IUnknownImpl implements IVssAdmin {

    public static final String INTERFACE_IDENTIFIER = "{77ED5996-2F63-11D3-8A39-00C04F72D8E3}";
    /**
     * Parsed once when the class loads; getIID returns this same instance for every wrapper.
     */
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    public IVssAdminImpl() {

    }

    protected IVssAdminImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public IVssAdminImpl(IUnknown that) throws ComException {
        super(that);
    }

    public IVssAdminImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public IVssAdminImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    public void registerProvider(GUID pProviderId, GUID ClassId, WideString pwszProviderName, _VSS_PROVIDER_TYPE eProviderType, WideString pwszProviderVersion, GUID ProviderVersionId)
    throws ComException {
        // Index 3 is the first slot after IUnknown's three. Both strings go as read-only pointers,
        // or as PTR_NULL when absent; the GUIDs and the provider type go by value.
        invokeStandardVirtualMethod(3, (byte)2, new Parameter[] {pProviderId, ClassId, pwszProviderName == null ? PTR_NULL : new Pointer.Const(pwszProviderName), eProviderType, pwszProviderVersion == null ? PTR_NULL : new Pointer.Const(pwszProviderVersion), ProviderVersionId});
    }

    public void unregisterProvider(GUID ProviderId) throws ComException {
        invokeStandardVirtualMethod(4, (byte)2, new Parameter[] {ProviderId});
    }

    public void queryProviders(IVssEnumObject ppenum) throws ComException {
        // The holder's address is passed so the native method can store the enumerator in it.
        invokeStandardVirtualMethod(5, (byte)2, new Parameter[] {ppenum == null ? PTR_NULL : new Pointer((Parameter)ppenum)});
    }

    public void queryProviders(IVssEnumObject[] ppenum) throws ComException {
        // Array form of slot 5: the elements are packed into one ComplexArray, and the native
        // method receives that block's address.
        ComplexArray ppenumArray = new ComplexArray((Parameter[])ppenum);
        
        invokeStandardVirtualMethod(5, (byte)2, new Parameter[] {ppenumArray == null ? PTR_NULL : new Pointer(ppenumArray)});
    }

    public void abortAllSnapshotsInProgress() throws ComException {
        // An empty Parameter array still routes the call through slot 6.
        invokeStandardVirtualMethod(6, (byte)2, new Parameter[] {});
    }

    public IID getIID() {
        return _iid;
    }

    public Object clone() {
        // Builds the copy through the protected constructor, handing this instance to the
        // superclass.
        return new IVssAdminImpl(this);
    }


}
