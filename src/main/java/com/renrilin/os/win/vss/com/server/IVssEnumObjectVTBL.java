/*
 * Server-side counterpart of IVssEnumObjectImpl. It declares the four enumerator methods that a
 * Java-implemented enumerator exposes to native callers, the kind of object handed out through the
 * pointers in the admin and coordinator tables.
 */
package com.renrilin.os.win.vss.com.server;

import com.renrilin.os.win.vss.com._VSS_OBJECT_PROP;
import com.renrilin.os.win.vss.com.impl.IVssEnumObjectImpl;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.IUnknownVTBL;

public class IVssEnumObjectVTBL extends IUnknownVTBL {
    public IVssEnumObjectVTBL(CoClassMetaInfo classMetaInfo) {
        super(classMetaInfo);
        // The order next, skip, reset, invokeClone must match slots 3 to 6, which
        // IVssEnumObjectImpl invokes. next takes a count, an out _VSS_OBJECT_PROP pointer, and an
        // out UInt32 for the number fetched.
        addMembers(new VirtualMethodCallback[]{
                new VirtualMethodCallback(this, "next", new HResult(),
                        new Parameter[]{
                                new UInt32(),
                                new Pointer(new _VSS_OBJECT_PROP()),
                                new Pointer(new UInt32())
                        }),
                new VirtualMethodCallback(this, "skip", new HResult(),
                        new Parameter[]{
                                new UInt32()
                        }),
                new VirtualMethodCallback(this, "reset", new HResult(),
                        new Parameter[]{
                        }),
                new VirtualMethodCallback(this, "invokeClone", new HResult(),
                        new Parameter[]{
                                new Pointer( new IVssEnumObjectImpl() )
                        }),
        });
    }
}
