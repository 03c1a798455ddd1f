/*
 * Server-side vtable describing a single method, with five getter callbacks for its name, origin,
 * input and output parameter objects, and qualifier set.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemObjectImpl;
import com.renrilin.os.win.wmi.impl.ISWbemQualifierSetImpl;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

public class ISWbemMethodVTBL extends IDispatchVTBL {
    public ISWbemMethodVTBL(CoClassMetaInfo classMetaInfo) {
        super(classMetaInfo);
        // Every callback here takes exactly one parameter, a Pointer through which the result is
        // written, so each trailing index is 0; adding an argument ahead of it would mean raising
        // that index to match.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{new CoInterfaceVTBL.VirtualMethodCallback(this, "getName", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0), new CoInterfaceVTBL.VirtualMethodCallback(this, "getOrigin", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0), new CoInterfaceVTBL.VirtualMethodCallback(this, "getInParameters", new HResult(), new Parameter[]{new Pointer(new ISWbemObjectImpl())}, 0), new CoInterfaceVTBL.VirtualMethodCallback(this, "getOutParameters", new HResult(), new Parameter[]{new Pointer(new ISWbemObjectImpl())}, 0), new CoInterfaceVTBL.VirtualMethodCallback(this, "getQualifiers_", new HResult(), new Parameter[]{new Pointer(new ISWbemQualifierSetImpl())}, 0)});
    }
}
