/*
 * Builds the COM callback table for a collection of WMI objects. After the IDispatchVTBL
 * superclass is built, it appends four entries: an enumerator getter, a lookup, a count and a
 * security accessor. Each entry returns an HResult.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemObjectImpl;
import com.renrilin.os.win.wmi.impl.ISWbemSecurityImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Adds no fields, so all behaviour comes from the entries registered in the constructor.
 */
public class ISWbemObjectSetVTBL extends IDispatchVTBL {

    /**
     * item is the only entry with inputs. Its BStr and Int32 come in, and index 2 picks the third
     * parameter, a Pointer to ISWbemObjectImpl, to receive the object found. get_NewEnum, getCount
     * and getSecurity_ each have one out pointer at index 0. get_NewEnum hands back an
     * IUnknownImpl rather than a typed collection.
     */
    public ISWbemObjectSetVTBL(CoClassMetaInfo coClassMetaInfo) {
        super(coClassMetaInfo);
        // The trailing index marks the out parameter that receives the return value.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
            new CoInterfaceVTBL.VirtualMethodCallback(this, "get_NewEnum", new HResult(), new Parameter[]{new Pointer(new IUnknownImpl())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "item", new HResult(), new Parameter[]{new BStr(), new Int32(), new Pointer(new ISWbemObjectImpl())}, 2),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getCount", new HResult(), new Parameter[]{new Pointer(new Int32())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getSecurity_", new HResult(), new Parameter[]{new Pointer(new ISWbemSecurityImpl())}, 0)
        });
    }
}
