/*
 * Builds the COM callback table for one WMI privilege, appended after the IDispatchVTBL superclass
 * members. It has five entries: four read-only getters and one setter for the enabled flag.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.WbemPrivilegeEnum;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Adds no fields, so the table depends only on the superclass and these five entries.
 */
public class ISWbemPrivilegeVTBL extends IDispatchVTBL {

    /**
     * getIsEnabled and setIsEnabled are the only pair, both using a VariantBool; the getter writes
     * through a Pointer at index 0. getName and getDisplayName write BStr values. getIdentifier
     * writes a WbemPrivilegeEnum, the same type the privilege set uses as its lookup key.
     */
    public ISWbemPrivilegeVTBL(CoClassMetaInfo coClassMetaInfo) {
        super(coClassMetaInfo);
        // The trailing index marks the out parameter that receives the return value.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getIsEnabled", new HResult(), new Parameter[]{new Pointer(new VariantBool())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "setIsEnabled", new HResult(), new Parameter[]{new VariantBool()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getName", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getDisplayName", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getIdentifier", new HResult(), new Parameter[]{new Pointer(new WbemPrivilegeEnum())}, 0)
        });
    }
}
