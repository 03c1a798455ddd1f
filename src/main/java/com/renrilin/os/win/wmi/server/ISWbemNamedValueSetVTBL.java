/*
 * Server-side vtable for a named-value collection, adding seven callbacks after the IDispatch
 * entries to enumerate, look up, count, add, remove, clone and clear.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemNamedValueImpl;
import com.renrilin.os.win.wmi.impl.ISWbemNamedValueSetImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

public class ISWbemNamedValueSetVTBL extends IDispatchVTBL {
    public ISWbemNamedValueSetVTBL(CoClassMetaInfo classMetaInfo) {
        super(classMetaInfo);
        // Entries with a Pointer result carry its zero-based position as the trailing number, such
        // as 3 for add after its name, value and Int32, while remove and deleteAll write nothing
        // back and so omit it. The Variant given to add is a Pointer.Const, marking it as input
        // only, and invokeClone writes an ISWbemNamedValueSet pointer at 0.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{new CoInterfaceVTBL.VirtualMethodCallback(this, "get_NewEnum", new HResult(), new Parameter[]{new Pointer(new IUnknownImpl())}, 0), new CoInterfaceVTBL.VirtualMethodCallback(this, "item", new HResult(), new Parameter[]{new BStr(), new Int32(), new Pointer(new ISWbemNamedValueImpl())}, 2), new CoInterfaceVTBL.VirtualMethodCallback(this, "getCount", new HResult(), new Parameter[]{new Pointer(new Int32())}, 0), new CoInterfaceVTBL.VirtualMethodCallback(this, "add", new HResult(), new Parameter[]{new BStr(), new Pointer.Const(new Variant()), new Int32(), new Pointer(new ISWbemNamedValueImpl())}, 3), new CoInterfaceVTBL.VirtualMethodCallback(this, "remove", new HResult(), new Parameter[]{new BStr(), new Int32()}), new CoInterfaceVTBL.VirtualMethodCallback(this, "invokeClone", new HResult(), new Parameter[]{new Pointer(new ISWbemNamedValueSetImpl())}, 0), new CoInterfaceVTBL.VirtualMethodCallback(this, "deleteAll", new HResult(), new Parameter[0])});
    }
}
