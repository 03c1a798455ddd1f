/*
 * Exposes the coordinator COM interface by mapping each Java method to one virtual-table slot of
 * the wrapped native object. The slots run from 3 (setContext) to 16 (setWriterInstances) in
 * declaration order, right after IUnknown's three. Every call goes through
 * invokeStandardVirtualMethod with the same byte constant and a Parameter array in the native
 * argument order. GUIDs, Int32 flags and object types go by value, and strings go as read-only
 * pointers. Results come back through holders whose addresses are passed. Each overload that takes
 * an array in place of one holder reaches the same slot, wrapping the array in PrimitiveArray or
 * ComplexArray before taking its address.
 */
package com.renrilin.os.win.vss.com.impl;

import com.renrilin.os.win.vss.com.IVssAsync;
import com.renrilin.os.win.vss.com.IVssCoordinator;
import com.renrilin.os.win.vss.com.IVssEnumObject;
import com.renrilin.os.win.vss.com._VSS_OBJECT_TYPE;
import com.renrilin.os.win.vss.com._VSS_SNAPSHOT_PROP;
import com.jniwrapper.ComplexArray;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;
import com.jniwrapper.win32.com.types.IID;

/**
 * Implementation of the <code>IVssCoordinator</code> interface. 
 */
public class IVssCoordinatorImpl extends IUnknownImpl implements IVssCoordinator {

    public static final String INTERFACE_IDENTIFIER = "{93BA4344-AA56-403E-87F2-819650FEDACD}";
    /**
     * Parsed once per class load; getIID hands back this shared instance instead of creating an
     * IID per call.
     */
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    /**
     * Leaves all setup to the superclass no-argument constructor.
     */
    public IVssCoordinatorImpl() {

    }

    protected IVssCoordinatorImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public IVssCoordinatorImpl(IUnknown that) throws ComException {
        super(that);
    }

    /**
     * This constructor and the next hand the class identifier and activation context, and
     * optionally an outer unknown, straight to IUnknownImpl.
     */
    public IVssCoordinatorImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public IVssCoordinatorImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    public void setContext(Int32 lContext) throws ComException {
        // The Int32 context goes directly into the argument array, by value, with no pointer
        // wrapping.
        invokeStandardVirtualMethod(3, (byte)2, new Parameter[] {lContext});
    }

    public void startSnapshotSet(GUID pSnapshotSetId) throws ComException {
        // The holder's address is passed so the native method can store the new set identifier in
        // it. A null holder becomes PTR_NULL.
        invokeStandardVirtualMethod(4, (byte)2, new Parameter[] {pSnapshotSetId == null ? PTR_NULL : new Pointer(pSnapshotSetId)});
    }

    public void startSnapshotSet(GUID[] pSnapshotSetId) throws ComException {
        // PrimitiveArray lays the GUIDs out contiguously, and slot 4 receives the address of that
        // block.
        PrimitiveArray pSnapshotSetIdArray = new PrimitiveArray(pSnapshotSetId);
        
        invokeStandardVirtualMethod(4, (byte)2, new Parameter[] {pSnapshotSetIdArray == null ? PTR_NULL : new Pointer(pSnapshotSetIdArray)});
    }

    public void addToSnapshotSet(WideString pwszVolumeName, GUID ProviderId, GUID pSnapshotId) throws ComException {
        // Three arguments in native order: the volume name as a read-only pointer, the provider
        // GUID by value, and the address of the GUID holder for the returned identifier.
        invokeStandardVirtualMethod(5, (byte)2, new Parameter[] {pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName), ProviderId, pSnapshotId == null ? PTR_NULL : new Pointer(pSnapshotId)});
    }

    public void addToSnapshotSet(WideString pwszVolumeName, GUID ProviderId, GUID[] pSnapshotId) throws ComException {
        // Same slot 5 call, with the snapshot-id holder replaced by a packed GUID array.
        PrimitiveArray pSnapshotIdArray = new PrimitiveArray(pSnapshotId);
        
        invokeStandardVirtualMethod(5, (byte)2, new Parameter[] {pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName), ProviderId, pSnapshotIdArray == null ? PTR_NULL : new Pointer(pSnapshotIdArray)});
    }

    public void doSnapshotSet(IDispatch pWriterCallback, IVssAsync ppAsync) throws ComException {
        // The callback goes in a Const wrapper rather than a Pointer, and the cast through Object
        // lets that wrapper sit in the Parameter array. ppAsync goes by address.
        invokeStandardVirtualMethod(6, (byte)2, new Parameter[] {pWriterCallback == null ? PTR_NULL : (Parameter)(Object)new Const((Parameter)pWriterCallback), ppAsync == null ? PTR_NULL : new Pointer((Parameter)ppAsync)});
    }

    public void doSnapshotSet(IDispatch[] pWriterCallback, IVssAsync ppAsync) throws ComException {
        // Array form for the callback: the IDispatch elements are cast to Parameter, packed in a
        // ComplexArray, and that array is then wrapped in Const.
        ComplexArray pWriterCallbackArray = new ComplexArray((Parameter[])pWriterCallback);
        
        invokeStandardVirtualMethod(6, (byte)2, new Parameter[] {pWriterCallbackArray == null ? PTR_NULL : (Parameter)(Object)new Const(pWriterCallbackArray), ppAsync == null ? PTR_NULL : new Pointer((Parameter)ppAsync)});
    }

    public void doSnapshotSet(IDispatch pWriterCallback, IVssAsync[] ppAsync) throws ComException {
        // Here the async result is the array, so its ComplexArray's address goes in the last
        // position while the callback keeps its single-object form.
        ComplexArray ppAsyncArray = new ComplexArray((Parameter[])ppAsync);
        
        invokeStandardVirtualMethod(6, (byte)2, new Parameter[] {pWriterCallback == null ? PTR_NULL : (Parameter)(Object)new Const((Parameter)pWriterCallback), ppAsyncArray == null ? PTR_NULL : new Pointer(ppAsyncArray)});
    }

    public void getSnapshotProperties(GUID SnapshotId, _VSS_SNAPSHOT_PROP pProp) throws ComException {
        // The snapshot GUID goes by value and the property structure by address, so slot 7 can
        // fill it.
        invokeStandardVirtualMethod(7, (byte)2, new Parameter[] {SnapshotId, pProp == null ? PTR_NULL : new Pointer(pProp)});
    }

    public void getSnapshotProperties(GUID SnapshotId, _VSS_SNAPSHOT_PROP[] pProp) throws ComException {
        // The property structures are packed by PrimitiveArray, and the block's address takes the
        // place of the single holder.
        PrimitiveArray pPropArray = new PrimitiveArray(pProp);
        
        invokeStandardVirtualMethod(7, (byte)2, new Parameter[] {SnapshotId, pPropArray == null ? PTR_NULL : new Pointer(pPropArray)});
    }

    public void exposeSnapshot(GUID SnapshotId, WideString wszPathFromRoot, Int32 lAttributes, WideString wszExpose, Pointer pwszExposed) throws ComException {
        // Five arguments: the GUID by value, two strings as read-only pointers, the attributes by
        // value, and pwszExposed wrapped in another Pointer. That extra wrapping means the native
        // side receives a pointer to a pointer and can store a string address in it.
        invokeStandardVirtualMethod(8, (byte)2, new Parameter[] {SnapshotId, wszPathFromRoot == null ? PTR_NULL : new Pointer.Const(wszPathFromRoot), lAttributes, wszExpose == null ? PTR_NULL : new Pointer.Const(wszExpose), pwszExposed == null ? PTR_NULL : new Pointer(pwszExposed)});
    }

    public void exposeSnapshot(GUID SnapshotId, WideString wszPathFromRoot, Int32 lAttributes, WideString wszExpose, Pointer[] pwszExposed) throws ComException {
        // Same as above, except the Pointer array is packed by PrimitiveArray and its address is
        // passed.
        PrimitiveArray pwszExposedArray = new PrimitiveArray(pwszExposed);
        
        invokeStandardVirtualMethod(8, (byte)2, new Parameter[] {SnapshotId, wszPathFromRoot == null ? PTR_NULL : new Pointer.Const(wszPathFromRoot), lAttributes, wszExpose == null ? PTR_NULL : new Pointer.Const(wszExpose), pwszExposedArray == null ? PTR_NULL : new Pointer(pwszExposedArray)});
    }

    public void remountReadWrite(GUID SnapshotId, IVssAsync ppAsync) throws ComException {
        // Slot 9 takes the snapshot GUID by value and the address of the async holder.
        invokeStandardVirtualMethod(9, (byte)2, new Parameter[] {SnapshotId, ppAsync == null ? PTR_NULL : new Pointer((Parameter)ppAsync)});
    }

    public void remountReadWrite(GUID SnapshotId, IVssAsync[] ppAsync) throws ComException {
        // The async holders are packed into a ComplexArray whose address replaces the single
        // holder.
        ComplexArray ppAsyncArray = new ComplexArray((Parameter[])ppAsync);
        
        invokeStandardVirtualMethod(9, (byte)2, new Parameter[] {SnapshotId, ppAsyncArray == null ? PTR_NULL : new Pointer(ppAsyncArray)});
    }

    public void importSnapshots(BStr bstrXMLSnapshotSet, IVssAsync ppAsync) throws ComException {
        // The BStr is wrapped in Const, like the writer callback, rather than in a Pointer. A null
        // BStr still becomes PTR_NULL.
        invokeStandardVirtualMethod(10, (byte)2, new Parameter[] {bstrXMLSnapshotSet == null ? PTR_NULL : (Parameter)(Object)new Const(bstrXMLSnapshotSet), ppAsync == null ? PTR_NULL : new Pointer((Parameter)ppAsync)});
    }

    public void importSnapshots(BStr bstrXMLSnapshotSet, IVssAsync[] ppAsync) throws ComException {
        ComplexArray ppAsyncArray = new ComplexArray((Parameter[])ppAsync);
        
        invokeStandardVirtualMethod(10, (byte)2, new Parameter[] {bstrXMLSnapshotSet == null ? PTR_NULL : (Parameter)(Object)new Const(bstrXMLSnapshotSet), ppAsyncArray == null ? PTR_NULL : new Pointer(ppAsyncArray)});
    }

    public void query(GUID QueriedObjectId, _VSS_OBJECT_TYPE eQueriedObjectType, _VSS_OBJECT_TYPE eReturnedObjectsType, IVssEnumObject ppenum) throws ComException {
        // Two object-type values choose what is queried and what kind of objects come back. Both
        // go by value, followed by the enumerator holder's address.
        invokeStandardVirtualMethod(11, (byte)2, new Parameter[] {QueriedObjectId, eQueriedObjectType, eReturnedObjectsType, ppenum == null ? PTR_NULL : new Pointer((Parameter)ppenum)});
    }

    public void query(GUID QueriedObjectId, _VSS_OBJECT_TYPE eQueriedObjectType, _VSS_OBJECT_TYPE eReturnedObjectsType, IVssEnumObject[] ppenum) throws ComException {
        // Array form of slot 11: the enumerator wrappers are packed into a ComplexArray before
        // their address is taken.
        ComplexArray ppenumArray = new ComplexArray((Parameter[])ppenum);
        
        invokeStandardVirtualMethod(11, (byte)2, new Parameter[] {QueriedObjectId, eQueriedObjectType, eReturnedObjectsType, ppenumArray == null ? PTR_NULL : new Pointer(ppenumArray)});
    }

    public void deleteSnapshots(GUID SourceObjectId, _VSS_OBJECT_TYPE eSourceObjectType, Int32 bForceDelete, Int32 plDeletedSnapshots, GUID pNondeletedSnapshotID) throws ComException {
        // bForceDelete is an input passed by value. The deleted count and the GUID that was not
        // deleted both come back through holder addresses.
        invokeStandardVirtualMethod(12, (byte)2, new Parameter[] {SourceObjectId, eSourceObjectType, bForceDelete, plDeletedSnapshots == null ? PTR_NULL : new Pointer(plDeletedSnapshots), pNondeletedSnapshotID == null ? PTR_NULL : new Pointer(pNondeletedSnapshotID)});
    }

    public void deleteSnapshots(GUID SourceObjectId, _VSS_OBJECT_TYPE eSourceObjectType, Int32 bForceDelete, Int32[] plDeletedSnapshots, GUID pNondeletedSnapshotID) throws ComException {
        // Each of the two array overloads swaps exactly one out-parameter for an array. Here it is
        // the deleted count; in the next overload it is the GUID.
        PrimitiveArray plDeletedSnapshotsArray = new PrimitiveArray(plDeletedSnapshots);
        
        invokeStandardVirtualMethod(12, (byte)2, new Parameter[] {SourceObjectId, eSourceObjectType, bForceDelete, plDeletedSnapshotsArray == null ? PTR_NULL : new Pointer(plDeletedSnapshotsArray), pNondeletedSnapshotID == null ? PTR_NULL : new Pointer(pNondeletedSnapshotID)});
    }

    public void deleteSnapshots(GUID SourceObjectId, _VSS_OBJECT_TYPE eSourceObjectType, Int32 bForceDelete, Int32 plDeletedSnapshots, GUID[] pNondeletedSnapshotID) throws ComException {
        // The GUID holder becomes a PrimitiveArray, while the count holder stays single.
        PrimitiveArray pNondeletedSnapshotIDArray = new PrimitiveArray(pNondeletedSnapshotID);
        
        invokeStandardVirtualMethod(12, (byte)2, new Parameter[] {SourceObjectId, eSourceObjectType, bForceDelete, plDeletedSnapshots == null ? PTR_NULL : new Pointer(plDeletedSnapshots), pNondeletedSnapshotIDArray == null ? PTR_NULL : new Pointer(pNondeletedSnapshotIDArray)});
    }

    public void breakSnapshotSet(GUID SnapshotSetId) throws ComException {
        // Only the set GUID is passed, by value, with no out-parameter.
        invokeStandardVirtualMethod(13, (byte)2, new Parameter[] {SnapshotSetId});
    }

    public void isVolumeSupported(GUID ProviderId, WideString pwszVolumeName, Int32 pbSupportedByThisProvider) throws ComException {
        // The result flag is written through the Int32 holder's address, and the volume name goes
        // as a read-only pointer.
        invokeStandardVirtualMethod(14, (byte)2, new Parameter[] {ProviderId, pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName), pbSupportedByThisProvider == null ? PTR_NULL : new Pointer(pbSupportedByThisProvider)});
    }

    public void isVolumeSupported(GUID ProviderId, WideString pwszVolumeName, Int32[] pbSupportedByThisProvider) throws ComException {
        // The flag holder is replaced by a packed Int32 array at the same argument position.
        PrimitiveArray pbSupportedByThisProviderArray = new PrimitiveArray(pbSupportedByThisProvider);
        
        invokeStandardVirtualMethod(14, (byte)2, new Parameter[] {ProviderId, pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName), pbSupportedByThisProviderArray == null ? PTR_NULL : new Pointer(pbSupportedByThisProviderArray)});
    }

    public void isVolumeSnapshotted(GUID ProviderId, WideString pwszVolumeName, Int32 pbSnapshotsPresent, Int32 plSnapshotCompatibility) throws ComException {
        // Two Int32 holders receive results. Each array overload below swaps one of them for a
        // PrimitiveArray at the same position.
        invokeStandardVirtualMethod(15, (byte)2, new Parameter[] {ProviderId, pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName), pbSnapshotsPresent == null ? PTR_NULL : new Pointer(pbSnapshotsPresent), plSnapshotCompatibility == null ? PTR_NULL : new Pointer(plSnapshotCompatibility)});
    }

    public void isVolumeSnapshotted(GUID ProviderId, WideString pwszVolumeName, Int32[] pbSnapshotsPresent, Int32 plSnapshotCompatibility) throws ComException {
        PrimitiveArray pbSnapshotsPresentArray = new PrimitiveArray(pbSnapshotsPresent);
        
        invokeStandardVirtualMethod(15, (byte)2, new Parameter[] {ProviderId, pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName), pbSnapshotsPresentArray == null ? PTR_NULL : new Pointer(pbSnapshotsPresentArray), plSnapshotCompatibility == null ? PTR_NULL : new Pointer(plSnapshotCompatibility)});
    }

    public void isVolumeSnapshotted(GUID ProviderId, WideString pwszVolumeName, Int32 pbSnapshotsPresent, Int32[] plSnapshotCompatibility) throws ComException {
        PrimitiveArray plSnapshotCompatibilityArray = new PrimitiveArray(plSnapshotCompatibility);
        
        invokeStandardVirtualMethod(15, (byte)2, new Parameter[] {ProviderId, pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName), pbSnapshotsPresent == null ? PTR_NULL : new Pointer(pbSnapshotsPresent), plSnapshotCompatibilityArray == null ? PTR_NULL : new Pointer(plSnapshotCompatibilityArray)});
    }

    public void setWriterInstances(Int32 lWriterInstanceIdCount, GUID rgWriterInstanceId) throws ComException {
        // The count is passed unchanged, and rgWriterInstanceId goes as a read-only pointer to a
        // single GUID. The caller keeps the count in line with how many GUIDs that pointer covers.
        invokeStandardVirtualMethod(16, (byte)2, new Parameter[] {lWriterInstanceIdCount, rgWriterInstanceId == null ? PTR_NULL : new Pointer.Const(rgWriterInstanceId)});
    }

    public void setWriterInstances(Int32 lWriterInstanceIdCount, GUID[] rgWriterInstanceId) throws ComException {
        // Array form: the GUIDs are packed contiguously and passed through Pointer.Const, so
        // lWriterInstanceIdCount should match the array length.
        PrimitiveArray rgWriterInstanceIdArray = new PrimitiveArray(rgWriterInstanceId);
        
        invokeStandardVirtualMethod(16, (byte)2, new Parameter[] {lWriterInstanceIdCount, rgWriterInstanceIdArray == null ? PTR_NULL : new Pointer.Const(rgWriterInstanceIdArray)});
    }

    public IID getIID() {
        return _iid;
    }

    public Object clone() {
        // The copy is built through the protected constructor, which hands this wrapper to the
        // superclass.
        return new IVssCoordinatorImpl(this);
    }


}
