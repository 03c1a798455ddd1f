/*
 * Gives the vtable layout that native callers see when Java code implements the VSS admin
 * interface as a COM server. It lists four HResult-returning methods after the IUnknown ones, each
 * with parameter prototypes that describe how incoming arguments are decoded.
 */
package com.renrilin.os.win.vss.com.server;

import com.renrilin.os.win.vss.com._VSS_PROVIDER_TYPE;
import com.renrilin.os.win.vss.com.impl.IVssEnumObjectImpl;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.IUnknownVTBL;
import com.jniwrapper.win32.com.types.GUID;

public class IVssAdminVTBL extends IUnknownVTBL {
    public IVssAdminVTBL(CoClassMetaInfo classMetaInfo) {
        super(classMetaInfo);
        // Array order fixes slot order: registerProvider, unregisterProvider, queryProviders, then
        // abortAllSnapshotsInProgress. Reordering or removing an entry shifts every later slot.
        // queryProviders gets a pointer holding an IVssEnumObjectImpl, through which the
        // implementation hands back its enumerator.
        addMembers(new VirtualMethodCallback[]{

                new VirtualMethodCallback(this, "registerProvider", new HResult(),
                        new Parameter[]{
                                new GUID(),
                                new GUID(),
                                new Pointer.Const(new WideString()),
                                new _VSS_PROVIDER_TYPE(),
                                new Pointer.Const(new WideString()),
                                new GUID()
                        }),
                new VirtualMethodCallback(this, "unregisterProvider", new HResult(),
                        new Parameter[]{
                                new GUID()
                        }),
                new VirtualMethodCallback(this, "queryProviders", new HResult(),
                        new Parameter[]{
                                new Pointer(new IVssEnumObjectImpl())
                        }),
                new VirtualMethodCallback(this, "abortAllSnapshotsInProgress", new HResult(),
                        new Parameter[]{
                        }),
        });
    }

}
