/*
 * Builds the COM callback table for a set of WMI privileges, appended after the IDispatchVTBL
 * superclass members. Members are addressed by WbemPrivilegeEnum values, except for one entry that
 * takes the privilege name as a BStr. Alongside lookup and count, the set can be changed by
 * adding, removing or clearing entries.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.WbemPrivilegeEnum;
import com.renrilin.os.win.wmi.impl.ISWbemPrivilegeImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Adds no fields of its own; everything lives in the registered callbacks.
 */
public class ISWbemPrivilegeSetVTBL extends IDispatchVTBL {

    /**
     * item takes one enum value and returns the privilege through the Pointer at index 1. add and
     * addAsString share a shape: a key, then a VariantBool, then an out pointer at index 2. The
     * only difference is that the key is an enum in add and a BStr in addAsString. remove takes
     * only the enum and returns nothing but the HResult. deleteAll takes an empty parameter array.
     */
    public ISWbemPrivilegeSetVTBL(CoClassMetaInfo coClassMetaInfo) {
        super(coClassMetaInfo);
        // The trailing index marks the out parameter that receives the return value.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
            new CoInterfaceVTBL.VirtualMethodCallback(this, "get_NewEnum", new HResult(), new Parameter[]{new Pointer(new IUnknownImpl())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "item", new HResult(), new Parameter[]{new WbemPrivilegeEnum(), new Pointer(new ISWbemPrivilegeImpl())}, 1),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getCount", new HResult(), new Parameter[]{new Pointer(new Int32())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "add", new HResult(), new Parameter[]{new WbemPrivilegeEnum(), new VariantBool(), new Pointer(new ISWbemPrivilegeImpl())}, 2),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "remove", new HResult(), new Parameter[]{new WbemPrivilegeEnum()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "deleteAll", new HResult(), new Parameter[]{}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "addAsString", new HResult(), new Parameter[]{new BStr(), new VariantBool(), new Pointer(new ISWbemPrivilegeImpl())}, 2)
        });
    }
}
