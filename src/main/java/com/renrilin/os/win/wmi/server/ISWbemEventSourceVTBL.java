/*
 * Server-side vtable for an event-source interface that registers two callbacks after the
 * inherited IDispatch entries, each naming the Java method to call, an HRESULT return and
 * prototype parameters describing the native arguments.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemObjectImpl;
import com.renrilin.os.win.wmi.impl.ISWbemSecurityImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

public class ISWbemEventSourceVTBL extends IDispatchVTBL {
    public ISWbemEventSourceVTBL(CoClassMetaInfo classMetaInfo) {
        super(classMetaInfo);
        // The trailing number matches the position of the Pointer result parameter, which is 1 for
        // nextEvent and 0 for getSecurity_.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{new CoInterfaceVTBL.VirtualMethodCallback(this, "nextEvent", new HResult(), new Parameter[]{new Int32(), new Pointer(new ISWbemObjectImpl())}, 1), new CoInterfaceVTBL.VirtualMethodCallback(this, "getSecurity_", new HResult(), new Parameter[]{new Pointer(new ISWbemSecurityImpl())}, 0)});
    }
}
