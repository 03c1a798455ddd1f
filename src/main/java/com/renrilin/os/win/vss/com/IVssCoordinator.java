/*
 * Declares the Java side of a COM interface for building, inspecting and removing shadow-copy
 * snapshots. By their parameters, the methods chain together: startSnapshotSet yields a set GUID,
 * addToSnapshotSet yields a snapshot GUID, and doSnapshotSet yields an IVssAsync to wait on. That
 * snapshot GUID then feeds getSnapshotProperties, exposeSnapshot, remountReadWrite and
 * deleteSnapshots. Most methods come as overloads that differ only in passing an out-parameter as
 * one wrapper or as an array. Every method reports failure by throwing ComException.
 */
package com.renrilin.os.win.vss.com;

public interface IVssCoordinator extends com.jniwrapper.win32.com.IUnknown {

    public static final String INTERFACE_IDENTIFIER = "{93BA4344-AA56-403E-87F2-819650FEDACD}";

    /**
     * Takes the context as a raw 32-bit value, and the interface puts no check on it.
     */
    public void setContext(com.jniwrapper.Int32 lContext)
        throws com.jniwrapper.win32.com.ComException;

    /**
     * The set GUID written here identifies the set that later addToSnapshotSet and doSnapshotSet
     * calls work on.
     */
    public void startSnapshotSet(com.jniwrapper.win32.com.types.GUID[] pSnapshotSetId)
        throws com.jniwrapper.win32.com.ComException;

    public void startSnapshotSet(com.jniwrapper.win32.com.types.GUID pSnapshotSetId)
        throws com.jniwrapper.win32.com.ComException;

    /**
     * Call once per volume to include. Each call returns the new snapshot's GUID through
     * pidSnapshot, which getSnapshotProperties and exposeSnapshot later take.
     */
    public void addToSnapshotSet(com.jniwrapper.WideString pwszVolumeName, com.jniwrapper.win32.com.types.GUID ProviderId, com.jniwrapper.win32.com.types.GUID[] pidSnapshot)
        throws com.jniwrapper.win32.com.ComException;

    public void addToSnapshotSet(com.jniwrapper.WideString pwszVolumeName, com.jniwrapper.win32.com.types.GUID ProviderId, com.jniwrapper.win32.com.types.GUID pidSnapshot)
        throws com.jniwrapper.win32.com.ComException;

    /**
     * The second argument receives the IVssAsync for the running operation. Snapshots are only
     * usable after that handle reports completion, for example after invokeWait returns.
     */
    public void doSnapshotSet(com.jniwrapper.win32.automation.IDispatch ppAsyncHandler, com.renrilin.os.win.vss.com.IVssAsync pAsync)
        throws com.jniwrapper.win32.com.ComException;

    public void doSnapshotSet(com.jniwrapper.win32.automation.IDispatch ppAsyncHandler, com.renrilin.os.win.vss.com.IVssAsync[] pAsync)
        throws com.jniwrapper.win32.com.ComException;

    public void doSnapshotSet(com.jniwrapper.win32.automation.IDispatch[] ppAsyncHandler, com.renrilin.os.win.vss.com.IVssAsync pAsync)
        throws com.jniwrapper.win32.com.ComException;

    /**
     * Fills the caller's _VSS_SNAPSHOT_PROP. Its string fields arrive as Pointers that must be
     * dereferenced to read the text.
     */
    public void getSnapshotProperties(com.jniwrapper.win32.com.types.GUID SnapshotId, com.renrilin.os.win.vss.com._VSS_SNAPSHOT_PROP[] pProp)
        throws com.jniwrapper.win32.com.ComException;

    public void getSnapshotProperties(com.jniwrapper.win32.com.types.GUID SnapshotId, _VSS_SNAPSHOT_PROP pProp)
        throws com.jniwrapper.win32.com.ComException;

    /**
     * The exposed name comes back through a Pointer, not a WideString, so the caller reads the
     * text through it.
     */
    public void exposeSnapshot(com.jniwrapper.win32.com.types.GUID SnapshotId, com.jniwrapper.WideString wszPathFromRoot, com.jniwrapper.Int32 lAttributes, com.jniwrapper.WideString wszExpose, com.jniwrapper.Pointer pwszExposed)
        throws com.jniwrapper.win32.com.ComException;

    public void exposeSnapshot(com.jniwrapper.win32.com.types.GUID SnapshotId, com.jniwrapper.WideString wszPathFromRoot, com.jniwrapper.Int32 lAttributes, com.jniwrapper.WideString wszExpose, com.jniwrapper.Pointer[] pwszExposed)
        throws com.jniwrapper.win32.com.ComException;

    public void remountReadWrite(com.jniwrapper.win32.com.types.GUID SnapshotId, com.renrilin.os.win.vss.com.IVssAsync pAsync)
        throws com.jniwrapper.win32.com.ComException;

    public void remountReadWrite(com.jniwrapper.win32.com.types.GUID SnapshotId, com.renrilin.os.win.vss.com.IVssAsync[] pAsync)
        throws com.jniwrapper.win32.com.ComException;

    public void importSnapshots(com.jniwrapper.win32.automation.types.BStr bstrDocument, com.renrilin.os.win.vss.com.IVssAsync pAsync)
        throws com.jniwrapper.win32.com.ComException;

    public void importSnapshots(com.jniwrapper.win32.automation.types.BStr bstrDocument, com.renrilin.os.win.vss.com.IVssAsync[] pAsync)
        throws com.jniwrapper.win32.com.ComException;

    /**
     * The two _VSS_OBJECT_TYPE arguments give what QueriedObjectId names and what kind of object
     * to list. The resulting enumerator yields _VSS_OBJECT_PROP items whose type field matches
     * that kind.
     */
    public void query(com.jniwrapper.win32.com.types.GUID QueriedObjectId, _VSS_OBJECT_TYPE eQueriedObjectType, _VSS_OBJECT_TYPE eReturnedObjectsType, com.renrilin.os.win.vss.com.IVssEnumObject pEnum)
        throws com.jniwrapper.win32.com.ComException;

    public void query(com.jniwrapper.win32.com.types.GUID QueriedObjectId, _VSS_OBJECT_TYPE eQueriedObjectType, _VSS_OBJECT_TYPE eReturnedObjectsType, IVssEnumObject[] pEnum)
        throws com.jniwrapper.win32.com.ComException;

    /**
     * The force flag and the deleted count are plain Int32 values, not booleans.
     * pNondeletedSnapshotID receives a GUID of a snapshot the call did not delete.
     */
    public void deleteSnapshots(com.jniwrapper.win32.com.types.GUID SourceObjectId, _VSS_OBJECT_TYPE eSourceObjectType, com.jniwrapper.Int32 bForceDelete, com.jniwrapper.Int32 pllDeletedSnapshots, com.jniwrapper.win32.com.types.GUID pNondeletedSnapshotID)
        throws com.jniwrapper.win32.com.ComException;

    public void deleteSnapshots(com.jniwrapper.win32.com.types.GUID SourceObjectId, _VSS_OBJECT_TYPE eSourceObjectType, com.jniwrapper.Int32 bForceDelete, com.jniwrapper.Int32 pllDeletedSnapshots, com.jniwrapper.win32.com.types.GUID[] pNondeletedSnapshotID)
        throws com.jniwrapper.win32.com.ComException;

    public void deleteSnapshots(com.jniwrapper.win32.com.types.GUID SourceObjectId, _VSS_OBJECT_TYPE eSourceObjectType, com.jniwrapper.Int32 bForceDelete, com.jniwrapper.Int32[] pllDeletedSnapshots, com.jniwrapper.win32.com.types.GUID pNondeletedSnapshotID)
        throws com.jniwrapper.win32.com.ComException;

    public void breakSnapshotSet(com.jniwrapper.win32.com.types.GUID SnapshotSetId)
        throws com.jniwrapper.win32.com.ComException;

    /**
     * The answer comes back as an Int32 flag in pbSupportedByThisProvider, not as a Java boolean.
     */
    public void isVolumeSupported(com.jniwrapper.win32.com.types.GUID ProviderId, com.jniwrapper.WideString pwszVolumeName, com.jniwrapper.Int32 pbSupportedByThisProvider)
        throws com.jniwrapper.win32.com.ComException;

    public void isVolumeSupported(com.jniwrapper.win32.com.types.GUID ProviderId, com.jniwrapper.WideString pwszVolumeName, com.jniwrapper.Int32[] pbSupportedByThisProvider)
        throws com.jniwrapper.win32.com.ComException;

    public void isVolumeSnapshotted(com.jniwrapper.win32.com.types.GUID ProviderId, com.jniwrapper.WideString pwszVolumeName, com.jniwrapper.Int32[] pbSnapshotsPresent, com.jniwrapper.Int32 plSnapshotCompatibility)
        throws com.jniwrapper.win32.com.ComException;

    public void isVolumeSnapshotted(com.jniwrapper.win32.com.types.GUID ProviderId, com.jniwrapper.WideString pwszVolumeName, com.jniwrapper.Int32 pbSnapshotsPresent, com.jniwrapper.Int32 plSnapshotCompatibility)
        throws com.jniwrapper.win32.com.ComException;

    public void isVolumeSnapshotted(com.jniwrapper.win32.com.types.GUID ProviderId, com.jniwrapper.WideString pwszVolumeName, com.jniwrapper.Int32 pbSnapshotsPresent, com.jniwrapper.Int32[] plSnapshotCompatibility)
        throws com.jniwrapper.win32.com.ComException;

    /**
     * cInstances gives how many GUIDs ReferenceArray holds. Passing a single GUID therefore fits
     * only a count of one.
     */
    public void setWriterInstances(com.jniwrapper.Int32 cInstances, com.jniwrapper.win32.com.types.GUID[] ReferenceArray)
        throws com.jniwrapper.win32.com.ComException;

    public void setWriterInstances(com.jniwrapper.Int32 cInstances, com.jniwrapper.win32.com.types.GUID ReferenceArray)
        throws com.jniwrapper.win32.com.ComException;
}
