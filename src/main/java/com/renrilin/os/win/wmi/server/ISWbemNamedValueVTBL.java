/*
 * Server-side vtable for one named value, with callbacks to read the value, replace it and read
 * the name.
 */
package com.renrilin.os.win.wmi.server;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

public class ISWbemNamedValueVTBL extends IDispatchVTBL {
    public ISWbemNamedValueVTBL(CoClassMetaInfo classMetaInfo) {
        super(classMetaInfo);
        // getValue and getName write through a Pointer at index 0, while setValue receives its
        // Variant as a Pointer.Const input and so has no result index.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{new CoInterfaceVTBL.VirtualMethodCallback(this, "getValue", new HResult(), new Parameter[]{new Pointer(new Variant())}, 0), new CoInterfaceVTBL.VirtualMethodCallback(this, "setValue", new HResult(), new Parameter[]{new Pointer.Const(new Variant())}), new CoInterfaceVTBL.VirtualMethodCallback(this, "getName", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0)});
    }
}
