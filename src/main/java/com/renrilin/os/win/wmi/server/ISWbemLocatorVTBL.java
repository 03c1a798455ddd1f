/*
 * Server-side vtable for a locator interface, mapping two native calls onto the Java methods
 * connectServer and getSecurity_ on top of the inherited IDispatch entries.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemSecurityImpl;
import com.renrilin.os.win.wmi.impl.ISWbemServicesImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

public class ISWbemLocatorVTBL extends IDispatchVTBL {
    public ISWbemLocatorVTBL(CoClassMetaInfo classMetaInfo) {
        super(classMetaInfo);
        // connectServer takes six BStr strings, an Int32 and a dispatch pointer, then writes its
        // result through the ninth parameter, which is why its trailing index is 8.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{new CoInterfaceVTBL.VirtualMethodCallback(this, "connectServer", new HResult(), new Parameter[]{new BStr(), new BStr(), new BStr(), new BStr(), new BStr(), new BStr(), new Int32(), new IDispatchImpl(), new Pointer(new ISWbemServicesImpl())}, 8), new CoInterfaceVTBL.VirtualMethodCallback(this, "getSecurity_", new HResult(), new Parameter[]{new Pointer(new ISWbemSecurityImpl())}, 0)});
    }
}
