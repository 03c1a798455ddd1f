/*
 * Lays out the vtable through which native VSS callers reach a Java implementation of the snapshot
 * coordinator: fourteen HResult-returning methods appended after IUnknown's. Each entry names a
 * method and lists parameter prototypes from which incoming native arguments are decoded. Plain
 * values are inputs, Pointer marks out arguments, and Pointer.Const marks read-only wide strings
 * or GUIDs. Several methods hand back IVssAsyncImpl or IVssEnumObjectImpl objects through
 * pointers, which links this table to the async and enumerator interfaces defined alongside.
 */
package com.renrilin.os.win.vss.com.server;

import com.renrilin.os.win.vss.com._VSS_OBJECT_TYPE;
import com.renrilin.os.win.vss.com._VSS_SNAPSHOT_PROP;
import com.renrilin.os.win.vss.com.impl.IVssAsyncImpl;
import com.renrilin.os.win.vss.com.impl.IVssEnumObjectImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.IUnknownVTBL;
import com.jniwrapper.win32.com.types.GUID;

/**
 * Extends IUnknownVTBL, so the inherited entries take the first slots and every member added here
 * follows them.
 */
public class IVssCoordinatorVTBL extends IUnknownVTBL {
    /**
     * The CoClassMetaInfo goes straight to IUnknownVTBL; apart from that, this constructor only
     * adds the member list.
     */
    public IVssCoordinatorVTBL(CoClassMetaInfo classMetaInfo) {
        // The base constructor runs before addMembers, so the IUnknown slots exist first and the
        // coordinator methods land after them.
        super(classMetaInfo);
        // Array order is slot order, counting on from IUnknown: setContext is the first added slot
        // and setWriterInstances the fourteenth, and inserting an entry mid-list renumbers
        // everything after it. Out results such as the set id from startSnapshotSet, the async
        // handles from doSnapshotSet, remountReadWrite and importSnapshots, and the enumerator
        // from query arrive as Pointer prototypes. The last argument of exposeSnapshot is a
        // pointer to a pointer to a WideString, so a string is returned by writing an address into
        // the caller's location. setWriterInstances pairs an Int32 count with a Pointer.Const to
        // GUID values.
        addMembers(new VirtualMethodCallback[]{
                new VirtualMethodCallback(this, "setContext", new HResult(),
                        new Parameter[]{
                                new Int32(),
                        }),
                new VirtualMethodCallback(this, "startSnapshotSet", new HResult(),
                        new Parameter[]{
                                new Pointer(new GUID()),
                        }),
                new VirtualMethodCallback(this, "addToSnapshotSet", new HResult(),
                        new Parameter[]{
                                new Pointer.Const(new WideString()),
                                new GUID(),
                                new Pointer(new GUID())
                        }),
                new VirtualMethodCallback(this, "doSnapshotSet", new HResult(),
                        new Parameter[]{
                                new IDispatchImpl(),
                                new Pointer(new IVssAsyncImpl())
                        }),
                new VirtualMethodCallback(this, "getSnapshotProperties", new HResult(),
                        new Parameter[]{
                                new GUID(),
                                new Pointer(new _VSS_SNAPSHOT_PROP())
                        }),
                new VirtualMethodCallback(this, "exposeSnapshot", new HResult(),
                        new Parameter[]{
                                new GUID(),
                                new Pointer.Const(new WideString()),
                                new Int32(),
                                new Pointer.Const(new WideString()),
                                new Pointer(new Pointer(new WideString()))
                        }),
                new VirtualMethodCallback(this, "remountReadWrite", new HResult(),
                        new Parameter[]{
                                new GUID(),
                                new Pointer(new IVssAsyncImpl())
                        }),
                new VirtualMethodCallback(this, "importSnapshots", new HResult(),
                        new Parameter[]{
                                new BStr(),
                                new Pointer(new IVssAsyncImpl())
                        }),
                new VirtualMethodCallback(this, "query", new HResult(),
                        new Parameter[]{
                                new GUID(),
                                new _VSS_OBJECT_TYPE(),
                                new _VSS_OBJECT_TYPE(),
                                new Pointer(new IVssEnumObjectImpl())
                        }),
                new VirtualMethodCallback(this, "deleteSnapshots", new HResult(),
                        new Parameter[]{
                                new GUID(),
                                new _VSS_OBJECT_TYPE(),
                                new Int32(),
                                new Pointer(new Int32()),
                                new Pointer(new GUID())
                        }),
                new VirtualMethodCallback(this, "breakSnapshotSet", new HResult(),
                        new Parameter[]{
                                new GUID()
                        }),
                new VirtualMethodCallback(this, "isVolumeSupported", new HResult(),
                        new Parameter[]{
                                new GUID(),
                                new Pointer.Const(new WideString()),
                                new Pointer(new Int32())
                        }),
                new VirtualMethodCallback(this, "isVolumeSnapshotted", new HResult(),
                        new Parameter[]{
                                new GUID(),
                                new Pointer.Const(new WideString()),
                                new Pointer(new Int32()),
                                new Pointer(new Int32())
                        }),
                new VirtualMethodCallback(this, "setWriterInstances", new HResult(),
                        new Parameter[]{
                                new Int32(),
                                new Pointer.Const(new GUID())
                        })
        });
    }
}
