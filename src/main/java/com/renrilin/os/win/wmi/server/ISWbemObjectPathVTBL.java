/*
 * Builds the COM callback table for a WMI object path exposed from Java. The IDispatchVTBL
 * superclass is constructed first, and then twenty-three entries are appended. Each entry pairs a
 * method name with an HResult return and the native parameter types. Most entries are get/set
 * pairs over strings: each getter writes through a Pointer to a BStr, and each string setter takes
 * the BStr by value. The table keeps no state of its own beyond what the superclass holds.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemNamedValueSetImpl;
import com.renrilin.os.win.wmi.impl.ISWbemSecurityImpl;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Extends IDispatchVTBL, so the members the superclass registers stay present alongside the
 * path-specific ones added here.
 */
public class ISWbemObjectPathVTBL extends IDispatchVTBL {

    /**
     * A COM vtable is reached by slot position, so the array order must follow the interface's
     * method order; inserting, dropping or swapping an entry shifts every later slot. Handler
     * names are plain strings that the compiler never checks. For example, getPath has one
     * parameter, so index 0 makes its BStr pointer the result; setPath has no index, so its BStr
     * is input only. getParentNamespace has no setter. setAsClass and setAsSingleton take an empty
     * parameter array and carry no index, so nothing is returned beyond the HResult.
     */
    public ISWbemObjectPathVTBL(CoClassMetaInfo coClassMetaInfo) {
        // Must run before addMembers, because the entries are added to the table the superclass
        // sets up from this meta information.
        super(coClassMetaInfo);
        // The trailing index marks the out parameter that receives the return value.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getPath", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "setPath", new HResult(), new Parameter[]{new BStr()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getRelPath", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "setRelPath", new HResult(), new Parameter[]{new BStr()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getServer", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "setServer", new HResult(), new Parameter[]{new BStr()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getNamespace", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "setNamespace", new HResult(), new Parameter[]{new BStr()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getParentNamespace", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getDisplayName", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "setDisplayName", new HResult(), new Parameter[]{new BStr()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getClassProperty", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "setClass", new HResult(), new Parameter[]{new BStr()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getIsClass", new HResult(), new Parameter[]{new Pointer(new VariantBool())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "setAsClass", new HResult(), new Parameter[]{}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getIsSingleton", new HResult(), new Parameter[]{new Pointer(new VariantBool())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "setAsSingleton", new HResult(), new Parameter[]{}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getKeys", new HResult(), new Parameter[]{new Pointer(new ISWbemNamedValueSetImpl())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getSecurity_", new HResult(), new Parameter[]{new Pointer(new ISWbemSecurityImpl())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getLocale", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "setLocale", new HResult(), new Parameter[]{new BStr()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getAuthority", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "setAuthority", new HResult(), new Parameter[]{new BStr()})
        });
    }
}
