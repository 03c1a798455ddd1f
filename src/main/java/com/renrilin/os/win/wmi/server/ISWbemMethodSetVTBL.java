/*
 * Server-side vtable for a collection of method descriptions, exposing enumeration, lookup and
 * count as callbacks after the IDispatch entries.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemMethodImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

public class ISWbemMethodSetVTBL extends IDispatchVTBL {
    public ISWbemMethodSetVTBL(CoClassMetaInfo classMetaInfo) {
        super(classMetaInfo);
        // Each trailing number is the zero-based position of the result pointer: get_NewEnum
        // writes an IUnknown at 0, item reads a BStr and an Int32 and then writes at 2, and
        // getCount writes an Int32 at 0.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{new CoInterfaceVTBL.VirtualMethodCallback(this, "get_NewEnum", new HResult(), new Parameter[]{new Pointer(new IUnknownImpl())}, 0), new CoInterfaceVTBL.VirtualMethodCallback(this, "item", new HResult(), new Parameter[]{new BStr(), new Int32(), new Pointer(new ISWbemMethodImpl())}, 2), new CoInterfaceVTBL.VirtualMethodCallback(this, "getCount", new HResult(), new Parameter[]{new Pointer(new Int32())}, 0)});
    }
}
